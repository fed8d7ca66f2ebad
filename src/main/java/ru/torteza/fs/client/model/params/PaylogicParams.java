/*
 * Holds a server string, two int identifiers and a group string, fixed once in the constructor and
 * read only through getters; FiscalRequest copies all four into itself through these getters.
 */
package ru.torteza.fs.client.model.params;

public class PaylogicParams {

    private final String server;

    private final int agentId;

    private final int pointNum;

    private final String pointGroup;

    public PaylogicParams(String server, int agentId, int pointNum, String pointGroup) {
        this.server = server;
        this.agentId = agentId;
        this.pointNum = pointNum;
        this.pointGroup = pointGroup;
    }

    public String getServer() {
        return server;
    }

    public int getAgentId() {
        return agentId;
    }

    public int getPointNum() {
        return pointNum;
    }

    public String getPointGroup() {
        return pointGroup;
    }

    @Override
    public String toString() {
        // Strings print in single quotes and ints print bare, e.g. server "a" gives server='a',
        // and a null string gives 'null'.
        return "PaylogicParams{" +
                "server='" + server + '\'' +
                ", agentId=" + agentId +
                ", pointNum=" + pointNum +
                ", pointGroup='" + pointGroup + '\'' +
                '}';
    }
}
