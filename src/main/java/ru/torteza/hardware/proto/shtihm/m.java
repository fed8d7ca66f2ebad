package ru.torteza.hardware.proto.shtihm;

/**
 * Short name under which the print drivers call ResultMessages.
 */
public class m extends ResultMessages {
}
