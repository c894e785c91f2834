package io.imake.xenim.app.models;

/**
 * A push channel; active means it is part of the saved selection.
 */
public class Channel {
    private String id;
    private String title;
    private boolean active;

    public Channel(String id, String title, boolean active) {
        this.id = id;
        this.title = title;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return title;
    }
}
