/*
 * Immutable offer record with name, id, priority, description and price, all set through the
 * constructor.
 */
package ru.torteza.epamts;

public class Offer {
    private String name;
    private int id;
    private int priority;
    private String descr;
    /**
     * Price is kept as text exactly as given, not as a number.
     */
    private String price;

    public Offer(String name, int id, int priority, String descr, String price) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.descr = descr;
        this.price = price;
    }

    public String getDescr() {
        return descr;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "Offer{" + "name=" + name + ",id=" + id + ",priority=" + priority + ",descr=" + descr + ",price=" + price + '}';
    }



}
