/*
 * Plain data holder for one row of a tree-shaped list: an id, a number, a display name, links to a
 * parent by id and name, a depth level, expanded and shown state, group id, integer online and
 * favorite flags, a preview slot and a file path. It has only a constructor, getters, setters and
 * toString, and no logic.
 */
package com.mm.android.direct.lupuscamLite;

public class ListElement {
    private int id;
    private int num;
    private String name;
    /**
     * Whether the row has a parent or children; set by the caller and never derived from parent or
     * level.
     */
    private boolean mhasParent;
    private boolean mhasChild;
    /**
     * Parent is stored as an int id together with its name, not as a reference to another
     * ListElement.
     */
    private int parent;
    private String parentName;
    private int level;
    /**
     * Not set by the constructor, so it starts false until setShow is called.
     */
    private boolean isShow;
    /**
     * Online and favorite are int codes that this class stores without interpreting them.
     */
    private int isOnline;
    private int isFavorite;
    private int groupId;

    private boolean expanded;
    /**
     * Public and also reachable through its getter and setter; -1 until a preview number is
     * assigned.
     */
    public int previewNum = -1;
    /**
     * Stays null until setFilePath is called, because the constructor does not take it.
     */
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Sets every field except isShow, previewNum and filePath, which keep false, -1 and null.
     */
    public ListElement(int id, int num, String name, boolean mhasParent,
                       boolean mhasChild, int parent, String parentName, int level, boolean expanded, int isOnline, int isFavorite, int group) {
        this.id = id;
        this.num = num;
        this.name = name;
        this.mhasParent = mhasParent;
        this.mhasChild = mhasChild;
        this.parent = parent;
        this.parentName = parentName;
        this.level = level;
        this.expanded = expanded;
        this.isOnline = isOnline;
        this.isFavorite = isFavorite;
        this.groupId = group;
    }

    public boolean isMhasParent() {
        return mhasParent;
    }

    public boolean isMhasChild() {
        return mhasChild;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getId() {
        return id;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public int getParent() {
        return parent;
    }

    public String getParentName() {
        return parentName;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isShow() {
        return isShow;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public int getPreviewNum() {
        return previewNum;
    }

    public void setPreviewNum(int previewNum) {
        this.previewNum = previewNum;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMhasParent(boolean mhasParent) {
        this.mhasParent = mhasParent;
    }

    public void setMhasChild(boolean mhasChild) {
        this.mhasChild = mhasChild;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        // Lists every field, including those the constructor leaves at their defaults.
        return "ListElement [id=" + id + ", num=" + num + ", name=" + name + ", mhasParent="
                + mhasParent + ", mhasChild=" + mhasChild + ", parent=" + parent + ", parentName="
                + parentName + ", level=" + level + ", isShow=" + isShow + ", isOnline=" + isOnline
                + ", isFavorite=" + isFavorite + ", groupId=" + groupId + ", expanded=" + expanded
                + ", previewNum=" + previewNum + ", filePath=" + filePath + "]";
    }


}
