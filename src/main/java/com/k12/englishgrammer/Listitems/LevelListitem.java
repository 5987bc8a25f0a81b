/*
 * Immutable pair of a level's numeric id and display title, both set once by the constructor.
 */
package com.k12.englishgrammer.Listitems;

public class LevelListitem {
    private int id;
    private String title;

    public LevelListitem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
