/*
 * Extends SerialDeviceApi with reading validator info and a test command; both can fail with
 * IOException.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.io.IOException;

import ru.torteza.hardware.api.SerialDeviceApi;

public interface ValidatorApi extends SerialDeviceApi {

    public ValidatorInfo getValidatorInfo() throws IOException;

    void test() throws IOException;
}
