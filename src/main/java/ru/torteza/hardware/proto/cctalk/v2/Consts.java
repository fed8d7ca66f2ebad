/*
 * Holds integer device category codes: one public constant each for coin acceptor, payout device,
 * bill validator and changer.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public class Consts {

    /***
     * Монетоприемник
     */
    public final static int CAT_COIN_ACCEPTOR   = 2;

    /***
     * Платежное устройство
     */
    public final static int CAT_PAYOUT          = 3;

    /***
     * Валидатор купюр
     */
    public final static int CAT_BILL_VALIDATOR  = 0x40;

    /***
     * Разменное устройство
     */
    public final static int CAT_CHANGER         = 0x55;
}
