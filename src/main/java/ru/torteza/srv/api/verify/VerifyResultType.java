/*
 * The three outcomes a details check can report through VerifyResult.
 */
package ru.torteza.srv.api.verify;

public enum VerifyResultType {
    Ok, NotFound, ProviderPermit
}
