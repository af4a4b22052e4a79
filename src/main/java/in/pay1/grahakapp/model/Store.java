/*
 * Holds a single store id as a string.
 */
package in.pay1.grahakapp.model;

public class Store {

    private String store_id;

    public void setStore_id(String store_id) {
        this.store_id = store_id;
    }

    public String getStore_id() {
        return store_id;
    }

}
