/*
 * Holds one notification with its title, summary, link, image, body and read state. Getters
 * substitute empty strings for missing text, setters store values as given, and readStatus is a
 * string flag rather than a boolean.
 */
package app.model;

import app.util.TextHelper;

/**
 * 一个通知.
 */
public class Notice {
    public long id;
    public String title;
    public String summary;
    public String url;
    public String img;
    public String content;
    public String createTime;
    public String readStatus;
    public int type;

    public Notice() {
    }

    // the arguments are ignored
    public Notice(String title, String summary, String url, String content) {
    }

    public String getContent()
    {
        return TextHelper.orEmpty(content);
    }

    public String getCreateTime()
    {
        return TextHelper.orEmpty(createTime);
    }

    public long getId()
    {
        return id;
    }

    public String getImg()
    {
        return TextHelper.orEmpty(img);
    }

    public String getSummary()
    {
        return TextHelper.orEmpty(summary);
    }

    public String getTitle()
    {
        return TextHelper.orEmpty(title);
    }

    public int getType()
    {
        return type;
    }

    public String getUrl()
    {
        return TextHelper.orEmpty(url);
    }

    //消息的已读未读状态字段
    public boolean isReaded()
    {
        // A case-insensitive "y" means read; null or any other value means unread.
        return "y".equalsIgnoreCase(readStatus);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Delegates to Object's default, which prints the class name and hash code rather than the
     * fields.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
