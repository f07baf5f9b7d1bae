package com.zenlatix.hor;

import java.io.Serializable;

/**
 * One track of a playlist: what the player shows (title) and plays (path), with the description
 * and type its playlist entry carries.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
