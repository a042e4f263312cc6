package ru.pelraro.mrgservice;

import java.util.ArrayList;

/** A list of values as read from JSON: objects are MRGSMap, arrays MRGSList. */
public class MRGSList extends ArrayList<Object> {

    public MRGSList() {
    }

    @Override
    public String toString() {
        return MRGSJson.stringWithList(this);
    }
}
