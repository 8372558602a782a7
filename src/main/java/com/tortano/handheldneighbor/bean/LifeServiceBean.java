/*
 * xUtils entity for the life_service table, keyed by strategy_id; each entry has a name, a
 * position, a tip count, an icon URL and a link whose placeholders are filled in by updateUrl.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "life_service")
public class LifeServiceBean {
    @Column(name = "strategy_id", isId = true)
    public String strategy_id;
    @Column(name = "resource_id")
    public String resource_id;
    @Column(name = "cname")
    public String cname;
    @Column(name = "position")
    public int position;
    @Column(name = "tip_num")
    public int tip_num;
    @Column(name = "url")
    public String url;
    @Column(name = "img_url")
    public String img_url;

    /**
     * Regex replace of the ${zl_communityid} and ${zl_token} placeholders, done in place; e.g.
     * "a?c=${zl_communityid}" with "12" becomes "a?c=12". A "$" or "\" inside either value is read
     * as replacement syntax.
     */
    public void updateUrl(String communityId, String token) {
        url = url.replaceAll("\\$\\{zl_communityid\\}", communityId).replaceAll("\\$\\{zl_token\\}", token);
    }
}
