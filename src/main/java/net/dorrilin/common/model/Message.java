package net.dorrilin.common.model;

/**
 * Model class for a message that a batch sends
 */
public class Message {

    /**
     * Boxed, so a message without an id reads as null.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
