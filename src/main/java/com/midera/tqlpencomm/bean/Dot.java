/*
 * One sampled pen point: page identity (section, owner, book, page), a timestamp, a coordinate
 * split into integer and hundredths parts, force, angle, stroke phase and a draw colour. The full
 * constructor derives the absolute position ab_x/ab_y through toAbsolute. The no-argument
 * constructor leaves every field at its default, including ab_x and ab_y at 0.
 */
package com.midera.tqlpencomm.bean;

import android.graphics.Color;

import java.io.Serializable;

public class Dot implements Serializable, Cloneable {
    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public long timelong;
    public int x, y;
    public int fx, fy;
    public int force;
    public int angle;
    public float ab_x = 0f, ab_y = 0f;

    public enum DotType {
        PEN_DOWN,
        PEN_MOVE,
        PEN_UP
    }

    public DotType type;


    public Dot(int counter, int sectionID, int ownerID, int bookID, int pageID, long timelong, int x, int y, int fx, int fy, int force, int angle, DotType type) {
        Counter = counter;
        SectionID = sectionID;
        OwnerID = ownerID;
        BookID = bookID;
        PageID = pageID;
        this.timelong = timelong;
        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;
        // The absolute values are computed once, here. Changing x, y, fx or fy afterwards does not
        // update them. For example, x=10 and fx=50 give (10 + 0.5) * 15 = 157.5.
        ab_x = toAbsolute(x, fx);
        ab_y = toAbsolute(y, fy);
    }

    public Dot() {
    }

    public int color = Color.BLACK;

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        // The printed timelong adds a fixed offset, so the text shows a different value from the
        // stored field.
        return "{Counter:" + Counter + ", SectionID:" + SectionID + ", OwnerID:" + OwnerID + ", BookID:" + BookID + ", PageID:" + PageID + ", timelong:" + (timelong+1262275200000L)
                + ", x:" + x + ", y:"
                + y + ", fx:" + fx + ", fy:" + fy + ", ab_x:" + ab_x + ", ab_y:" + ab_y + ", force:" + force
                + ", type:" + type + ", angle:" + angle + "}";
    }

    public String getTypeStr() {
        if (type == DotType.PEN_DOWN) {
            return "PEN_DOWN";
        } else if (type == DotType.PEN_MOVE) {
            return "PEN_MOVE";
        } else if (type == DotType.PEN_UP) {
            return "PEN_UP";
        }
        // Reached only when type is null, for example on a Dot built with the no-argument
        // constructor.
        return "";
    }


    @Override
    protected Object clone() {
        // super.clone copies fields shallowly. Since the class implements Cloneable, the catch is
        // not reached in practice.
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    // integer part plus hundredths, scaled by 15
    public static float toAbsolute(int coor, int dec) {
        // Dividing by 100f keeps the fraction: dec=5 gives 0.05, so coor=2 yields 2.05 * 15 =
        // 30.75.
        return (coor + (dec / 100f)) * 15f;
    }


}
