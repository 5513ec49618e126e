/*
 * Holds plant totals and currency display settings as shared static fields. clear() puts every
 * field back to its initial value, and DataCenter.clear() applies the same resets.
 */
package com.welmenix.jyenergya;

public class CalcCenter {
    // 电站数目
    public static int numberOfPlant = 0;

    // 总容量
    public static float capacity;

    // 光伏总发电量
    public static float pvGenETotl;

    // 发电金额
    public static float amount;

    // 货币单位
    public static String currency = "NGN";

    // 货币单位显示
    public static boolean onlyCurrency = true;

    public static void clear() {
        CalcCenter.numberOfPlant = 0;
        CalcCenter.capacity = 0F;
        CalcCenter.pvGenETotl = 0F;
        CalcCenter.amount = 0F;
        CalcCenter.currency = "NGN";
        CalcCenter.onlyCurrency = true;
    }
}
