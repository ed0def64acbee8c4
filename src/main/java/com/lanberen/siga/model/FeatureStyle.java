/*
 * Holds a feature's display style as five unvalidated strings: icon, color, background, area and
 * boarder. Instances are built empty and filled through setters, or filled at once by the
 * five-argument constructor.
 */
package com.lanberen.siga.model;

public class FeatureStyle {
    private String icon;
    private String color;
    private String background;
    private String area;
    private String boarder;

    /**
     * Leaves all five fields null until the setters are called.
     */
    public FeatureStyle(){
        //Empty constructor
    }
    /**
     * All five parameters are Strings, so the compiler cannot catch a swapped argument; callers
     * must keep the order icon, color, background, area, boarder.
     */
    public FeatureStyle(String icon, String color, String background, String area, String boarder) {
        this.icon = icon;
        this.color = color;
        this.background = background;
        this.area = area;
        this.boarder = boarder;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getBoarder() {
        return boarder;
    }

    public void setBoarder(String boarder) {
        this.boarder = boarder;
    }

    /**
     * Wraps each value in single quotes, so a field that was never set prints as 'null'.
     */
    @Override
    public String toString() {
        return "FeatureStyle{" +
                "icon='" + icon + '\'' +
                ", color='" + color + '\'' +
                ", background='" + background + '\'' +
                ", area='" + area + '\'' +
                ", boarder='" + boarder + '\'' +
                '}';
    }
}
