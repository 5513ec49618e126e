/*
 * Describes one variable within an NFC message. It holds names and descriptions in two languages,
 * a length, a data type code, current and default values, units, a float multiple, min and max
 * bounds, a hidden flag, memo strings and an optional table of TableEntry rows. As in NFCMessage,
 * the copy constructor and clone both build a new table list of new TableEntry objects. A copied
 * variable can therefore have its rows edited independently of the original. The only declared
 * constructor is the copy constructor, so Java code has to start from an existing NFCVar.
 */
package com.welmenix.jyenergya.nfc.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NFCVar implements Serializable, Cloneable {

    @SerializedName("name")
    public String name;

    @SerializedName("nameEn")
    public String nameEn;

    @SerializedName("desc")
    public String desc;

    @SerializedName("descEn")
    public String descEn;

    @SerializedName("length")
    public int length;

    @SerializedName("dataType")
    public int dataType;

    @SerializedName("value")
    public String value;

    @SerializedName("unit")
    public String unit;

    @SerializedName("unitEn")
    public String unitEn;

    @SerializedName("multiple")
    public float multiple;

    @SerializedName("range")
    public String range;

    @SerializedName("min")
    public float min;

    @SerializedName("max")
    public float max;

    @SerializedName("hidden")
    public int hidden;

    @SerializedName("defaultValue")
    public String defaultValue;

    @SerializedName("unknown")
    public String unknown;

    @SerializedName("readTimeMemo")
    public String readTimeMemo;

    @SerializedName("writeTimeMemo")
    public String writeTimeMemo;


    public List<TableEntry> table;


    // 拷贝构造函数
    public NFCVar(NFCVar original) {
        // Copies every scalar field by hand rather than through super.clone, so any field added to
        // the class must also be added here or copies will silently leave it at its default.
        this.name        = original.name;
        this.nameEn      = original.nameEn;
        this.desc        = original.desc;
        this.descEn      = original.descEn;
        this.length      = original.length;
        this.dataType    = original.dataType;
        this.value       = original.value;
        this.unit        = original.unit;
        this.unitEn      = original.unitEn;
        this.multiple    = original.multiple;
        this.range       = original.range;
        this.min         = original.min;
        this.max         = original.max;
        this.hidden      = original.hidden;
        this.defaultValue = original.defaultValue;
        this.unknown     = original.unknown;
        this.readTimeMemo    = original.readTimeMemo;
        this.writeTimeMemo = original.writeTimeMemo;

        // 深拷贝 table 列表
        if (original.table != null) {
            // Entries are copied in order with TableEntry's copy constructor.
            this.table = new ArrayList<>();
            for (TableEntry entry : original.table) {
                this.table.add(new TableEntry(entry));
            }
        } else {
            this.table = null;
        }

    }

    @Override
    public NFCVar clone() {
        try {
            // super.clone copies all fields automatically, including any added later; only the
            // table is then replaced, and a null table stays null.
            NFCVar clonedVar = (NFCVar) super.clone();

            // 深拷贝 table 列表
            if (this.table != null) {
                clonedVar.table = new ArrayList<>();
                for (TableEntry entry : this.table) {
                    clonedVar.table.add(entry.clone());
                }
            }
            return clonedVar;
        } catch (CloneNotSupportedException e) {
            // Handle the exception or rethrow it as a runtime exception
            throw new RuntimeException("Clone not supported for NFCVar", e);
        }
    }

    /**
     * One row of a variable's table. It holds an integer index, values and remarks in two
     * languages, memo, read and write memos, begin and end time memos for reading and writing, and
     * an integer beginValue and endValue pair.
     */
    public static class TableEntry implements Serializable, Cloneable {

        public int index;
        public String value;
        public String valueEn;
        public String memo;

        public String readMemo;
        public String writeMemo;

        public String remark;
        public String remarkEn;
        public String beginTimeReadMemo;
        public String endTimeReadMemo;
        public String beginTimeWriteMemo;
        public String endTimeWriteMemo;

        public int    beginValue;
        public int    endValue;


        // 拷贝构造函数
        public TableEntry(TableEntry original) {
            // Same hand-written, field-by-field copy as NFCVar's; a new field must be added here
            // as well as declared.
            this.index     = original.index;
            this.value     = original.value;
            this.valueEn   = original.valueEn;
            this.memo      = original.memo;
            this.readMemo  = original.readMemo;
            this.writeMemo = original.writeMemo;
            this.remark    = original.remark;
            this.remarkEn  = original.remarkEn;
            this.beginTimeReadMemo   = original.beginTimeReadMemo;
            this.endTimeReadMemo   = original.endTimeReadMemo;
            this.beginTimeWriteMemo   = original.beginTimeWriteMemo;
            this.endTimeWriteMemo   = original.endTimeWriteMemo;
            this.beginValue   = original.beginValue;
            this.endValue   = original.endValue;
        }

        @Override
        public TableEntry clone() {
            try {
                // Every field is an int or an immutable string, so the shallow copy from
                // super.clone is already fully independent of the original.
                return (TableEntry) super.clone();
            } catch (CloneNotSupportedException e) {
                // Handle the exception appropriately
                throw new RuntimeException("Clone not supported for TableEntry", e);
            }
        }

    }

}
