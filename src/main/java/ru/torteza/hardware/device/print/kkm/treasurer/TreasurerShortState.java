package ru.torteza.hardware.device.print.kkm.treasurer;

import ru.torteza.hardware.device.print.kkm.atol.AtolShortState;

/**
 * Код состояния ККМ (протокол АТОЛ): режим, подрежим, флаги.
 */
public class TreasurerShortState extends AtolShortState {

    public TreasurerShortState(AtolShortState state) {
        super(state.getMode(), state.getSubmode(), state.getFlags());
    }
}
