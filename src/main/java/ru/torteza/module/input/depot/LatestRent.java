package ru.torteza.module.input.depot;

import java.util.List;

/**
 * Аренды точки за период, как их отдает сервер депо (JSON).
 */
public class LatestRent {

    private List<Rent> rents;

    public List<Rent> getRents() {
        return rents;
    }

    /**
     * Одна аренда: номер, дата (dd-MM-yyyy), клиент, предмет и сумма.
     */
    public static class Rent {
        private String id;
        private String date;
        private String client;
        private String item;
        private double amount;

        public String getId() {
            return id;
        }

        public String getDate() {
            return date;
        }

        public String getClient() {
            return client;
        }

        public String getItem() {
            return item;
        }

        public double getAmount() {
            return amount;
        }
    }
}
