/*
 * Declares get/set pairs for a form field's settings: length limits, position index, page
 * position, script, font, colours, border, tooltip text, visibility, text alignment, required flag
 * and size. The Integer and Boolean properties may hold null, which a primitive could not.
 */
package de.is2.sign.model.signature;

public interface IFieldConfiguration {
    public Integer getMaxlen();

    public void setMaxlen(Integer maxlen);

    public Integer getExactlen();

    public void setExactlen(Integer exactlen);

    public Integer getPosindex();

    public void setPosindex(Integer posindex);

    /**
     * PagePosition is mutable through its Lombok setters, so a caller that must not share an
     * instance can pass deepcopy() instead.
     */
    public PagePosition getPosition();

    public void setPosition(PagePosition position);

    public String getScript();

    public void setScript(String script);

    public String getFont();

    public void setFont(String font);

    public String getBackgroundcolor();

    public void setBackgroundcolor(String backgroundcolor);

    public String getBordercolor();

    public void setBordercolor(String bordercolor);

    public String getBordersize();

    public void setBordersize(String bordersize);

    public String getBorderstyle();

    public void setBorderstyle(String borderstyle);

    public String getQuickinfo();

    public void setQuickinfo(String quickinfo);

    public String getVisibility();

    public void setVisibility(String visibility);

    public String getTextcolor();

    public void setTextcolor(String textcolor);

    public String getTextalign();

    public void setTextalign(String textalign);

    public Boolean getRequired();

    public void setRequired(Boolean required);

    public Integer getSize();

    public void setSize(Integer inputsize);
}
