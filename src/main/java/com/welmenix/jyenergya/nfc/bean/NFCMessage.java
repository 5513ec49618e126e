/*
 * Describes one message of a device: text fields for its identity, type, descriptions and schema,
 * plus an ordered list of NFCVar entries. Copies can be made with the copy constructor or with
 * clone. Both give the copy its own list holding its own NFCVar objects, so editing a copy's
 * variables leaves the original untouched. Strings are shared between copies, which is harmless
 * because they are immutable.
 */
package com.welmenix.jyenergya.nfc.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NFCMessage implements Serializable, Cloneable {
    @SerializedName("Index")
    public String  index  = null;

    @SerializedName("name")
    public String  name   = null;

    @SerializedName("nameEn")
    public String  nameEn = null;

    @SerializedName("Type")
    public String  type   = null;

    @SerializedName("desc")
    public String  desc   = null;

    @SerializedName("descEn")
    public String  descEn = null;

    @SerializedName("Schema")
    public String  schema = null;

    @SerializedName("schema_ext")
    public String  schema_ext = null;

    /**
     * Starts as an empty list, so a message built with the no-arg constructor has a non-null vars;
     * both copy paths still guard for null because the field is public.
     */
    @SerializedName("Vars")
    public List<NFCVar> vars   = new ArrayList<>();

    public NFCMessage() {
        // 默认构造函数
    }

    /**
     * Builds each NFCVar with NFCVar's copy constructor and keeps a null vars as null; a null
     * original throws NullPointerException.
     */
    public NFCMessage(NFCMessage original) {
        // 拷贝基本字段
        this.index  = original.index;
        this.name   = original.name;
        this.nameEn = original.nameEn;
        this.type   = original.type;
        this.desc   = original.desc;
        this.descEn = original.descEn;
        this.schema = original.schema;
        this.schema_ext = original.schema_ext;

        // 深拷贝 NFCVar 列表
        if (original.vars != null) {
            this.vars = new ArrayList<>();
            for (NFCVar var : original.vars) {
                this.vars.add(new NFCVar(var));
            }
        } else {
            this.vars = null;
        }
    }

    @Override
    public NFCMessage clone() {
        try {
            // super.clone copies every field, including strings and a null vars, and picks up
            // fields added later; only a non-null vars is replaced with a fresh list of
            // NFCVar.clone results.
            NFCMessage cloned = (NFCMessage) super.clone();

            // 深拷贝内部的可变对象
            if (this.vars != null) {
                cloned.vars = new ArrayList<>();
                for (NFCVar var : this.vars) {
                    cloned.vars.add(var.clone());
                }
            }
            return cloned;
        } catch (CloneNotSupportedException e) {
            // 理论上不会发生，因为我们实现了 Cloneable
            throw new RuntimeException("Clone not supported for NFCMessage", e);
        }
    }
}
