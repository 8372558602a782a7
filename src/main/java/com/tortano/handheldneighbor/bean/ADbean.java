/*
 * xUtils entity for the ad_list table, holding one ad's image, link, type, strategy and placement,
 * all stored as strings.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "ad_list")
public class ADbean {
    @Column(name = "_id", isId = true, autoGen = true)
    public String id;
    @Column(name = "image_url")
    public String image_url;
    @Column(name = "resoure_id")
    public String resoure_id;
    @Column(name = "type")
    public String type;
    @Column(name = "strategy_id")
    public String strategy_id;
    @Column(name = "url")
    public String url;
    @Column(name = "position")
    public String position;
    
    /**
     * No-argument constructor, used when the ORM builds an object from a row.
     */
    public ADbean(){}
    /**
     * Sets every column, id included.
     */
    public ADbean(String id, String image_url, String resoure_id, String type, String strategy_id, String url, String position) {
        this.id = id;
        this.image_url = image_url;
        this.resoure_id = resoure_id;
        this.type = type;
        this.strategy_id = strategy_id;
        this.url = url;
        this.position = position;
    }
}
