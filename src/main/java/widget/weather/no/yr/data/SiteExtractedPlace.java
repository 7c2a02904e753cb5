/*
 * Serializable holder for a place, its region and a link; the constructor takes them in that
 * order.
 */
package widget.weather.no.yr.data;

import java.io.Serializable;

public class SiteExtractedPlace implements Serializable{

    public String link=null;
    public String place=null;
    public String region=null;

    public SiteExtractedPlace(String place, String region, String link) {
        this.link = link;
        this.place = place;
        this.region = region;
    }
}
