package com.tortano.handheldneighbor.bean;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "open_surprised")
public class SurprisedBean implements Serializable {
    /**
     * The database assigns this key on insert because of autoGen. The column name "index" must
     * stay as the existing table has it.
     */
    @Column(name = "index", isId = true, autoGen = true)
    public int index;
    @Column(name = "rtype")
    public String rtype;
    @Column(name = "curl")
    public String curl;
    @Column(name = "rcontent")
    public String rcontent;
    @Column(name = "img_url_v2")
    public String img_url_v2;
    @Column(name = "community")
    public String community;
    @Column(name = "rname")
    public String rname;
    /**
     * Keep the spelling "visiable", since it is the column name.
     */
    @Column(name = "visiable")
    public String visiable;

}
