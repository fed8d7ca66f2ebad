package ru.torteza.app.html.connector.model;

/**
 * States of the HTML connector session; ConnectorStateController holds which may follow which.
 */
public enum ConnectorState {
    none, load, begin, payment, finish, cancel, cbcactivate, demand, reinit, ping
}
