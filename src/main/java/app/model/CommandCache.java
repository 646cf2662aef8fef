/*
 * Stores generated card-write commands in the "scmd" table, one row per key. The key is built from
 * the SIM id, the command type and an argument. getKey builds the same key for lookups, and for
 * TYPE_CURRENT it ignores the argument, so every argument shares one cached row.
 */
package app.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 指令缓存表
 */
@Table(name = "scmd")
public class CommandCache {
    /**
     * 当前写卡指令类型,生成KEY时不区分arg
     */
    public static final int TYPE_CURRENT = 0xb;

    /**
     * 代号(唯一)
     */
    @Column(name = "id", isId = true)
    public String key;
    /**
     * 缓存指令内容
     */
    @Column(name = "cmd")
    public String value;

    public CommandCache() {
    }

    public boolean empty() {
        return TextUtils.isEmpty(value);
    }

    public String getCommand() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * @param simId 卡号
     * @param type  入参type
     * @param arg   入参arg
     * @param cmd   命令,不能为空
     */
    public CommandCache(@NonNull String simId, int type, int arg, @NonNull String cmd) {
        // If either value is empty, key and value stay null, and empty() then returns true.
        if (!TextUtils.isEmpty(simId) && !TextUtils.isEmpty(cmd)) {
            this.key = getKey(simId, type, arg);
            this.value = cmd;
        }
    }

    /**
     * 获得本地缓存中的KEY
     *
     * @param simId SIM卡号
     * @param type  入参type
     * @param arg   入参arg
     * @return 代号
     */
    public static String getKey(@NonNull String simId, int type, int arg) {
        if (TextUtils.isEmpty(simId)) {
            throw new NullPointerException("simId is NULL");
        }

        // The type is printed in upper-case hex. For example, simId "A1" with type 0xb and arg 5
        // gives "A1_B_0", while type 3 with arg 5 gives "A1_3_5".
        return String.format(Locale.getDefault(), "%s_%X_%d", simId, type, type == TYPE_CURRENT ? 0 : arg);
    }
}
