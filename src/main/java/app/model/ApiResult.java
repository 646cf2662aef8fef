/*
 * Wraps the reply of a server call: an integer status, a message and a result list created on
 * demand. addResult is the one method that fills the list and marks the reply as a success. The
 * read helpers treat a null list the same as an empty one.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.util.TextHelper;

/**
 * API接口调用返回数据
 */
public class ApiResult<T> {
    public int status;
    public String msg;

    public List<T> results;

    /**
     * 新增一条数据
     *
     * @param item 待新增的数据
     */
    public void addResult(T item) {
        // The list is created on the first add, so a reply that never gets items keeps results
        // null.
        if (results == null) {
            results = new ArrayList<>();
        }

        results.add(item);
        // Every add sets status to 1, so isSuccess turns true as soon as any item has been added.
        status = 1;
    }

    /**
     * 得到结果集的第一条记录
     *
     * @return 第一条记录
     */
    public T getFirstItem() {
        if (results != null && results.size() > 0) {
            return results.get(0);
        }

        return null;
    }

    public String getMsg() {
        return TextHelper.nullToEmpty(msg);
    }

    public List<T> getResults() {
        return this.results;
    }

    /**
     * 判断是否存在数据集
     *
     * @return {@code true} 存在
     */
    public boolean hasData() {
        return results != null && results.size() > 0;
    }

    /**
     * 判断返回结果集是否为空
     *
     * @return {@code true} 为空,否则非空
     */
    public boolean isEmpty() {
        return results == null || results.size() == 0;
    }

    /**
     * 返回操作是否成功
     *
     * @return {@code true} 1表示成功
     */
    public boolean isSuccess() {
        return status == 1;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Prints the number of results, not the items themselves; a null list prints 0.
        return "{status=" + status + ",msg='" + msg + '\'' + ",results=" + (results == null ? "0" : results.size()) + '}';
    }
}
