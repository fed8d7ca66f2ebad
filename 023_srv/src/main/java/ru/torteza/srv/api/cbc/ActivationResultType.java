package ru.torteza.srv.api.cbc;

public enum ActivationResultType {
    Ok, ErrSum, ErrNetwork
}
