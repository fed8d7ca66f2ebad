/*
 * Converts SOAP stub objects into reference types: one stub into a CashUnitProfile, and an array
 * of stubs into FraudControlRule objects at the same indexes. A null input gives null.
 */
package ru.torteza.srv.connector.ws;

import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.srv.connector.ws.stub.CashUnitProfileStub;
import ru.torteza.srv.connector.ws.stub.FraudControlRuleStub;

/**
 * Перевод типов SOAP-заглушек в типы справочника.
 */
public class WSHelper {

    public static CashUnitProfile createCUP(CashUnitProfileStub stub) {
        if (stub == null) {
            return null;
        }
        // Five properties are set one by one, so a property added to the stub is dropped unless it
        // is set here as well.
        CashUnitProfile cup = new CashUnitProfile();
        cup.setId(stub.getId());
        cup.setName(stub.getName());
        cup.setCurrency(stub.getCurrency());
        cup.setCashUnitGroups(stub.getCashUnitGroups());
        cup.setFlags(stub.getFlags());
        return cup;
    }

    public static FraudControlRule[] creatFCRS(FraudControlRuleStub[] stubs) {
        if (stubs == null) {
            return null;
        }
        FraudControlRule[] rules = new FraudControlRule[stubs.length];
        for (int i = 0; i < stubs.length; i++) {
            // A null element inside the array throws NullPointerException at its first getter
            // call.
            FraudControlRuleStub r = stubs[i];
            rules[i] = new FraudControlRule(r.getServiceId(), r.getRejectKol(), r.getMinNominalNote(), r.getTimeout(),
                    r.isOptionalSuccess(), r.getSendTimeout());
        }
        return rules;
    }
}
