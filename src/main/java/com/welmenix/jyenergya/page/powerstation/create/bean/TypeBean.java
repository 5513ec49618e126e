package com.welmenix.jyenergya.page.powerstation.create.bean;

import com.welmenix.jyenergya.model.bean.ChooseBean;

/**
 * A picker option with an id and the label the picker shows.
 */
public class TypeBean extends ChooseBean {

    public TypeBean(String id, String label) {
        super(id, label);
    }
}
