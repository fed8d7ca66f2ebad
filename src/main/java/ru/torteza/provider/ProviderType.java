/*
 * Lists the provider kinds as an enum bound to XML through JAXB. Each constant's @XmlEnumValue
 * string is identical to its Java name, so the text in XML maps one-to-one onto a constant.
 * Reading and writing XML depends only on those strings, while declaration order fixes ordinal()
 * and the order returned by values().
 */
package ru.torteza.provider;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Типы провайдеров
 *
 */
@XmlEnum()
public enum ProviderType {
    /**
     * Matching of XML values is exact and case-sensitive. Renaming a constant while keeping its
     * annotation string keeps existing XML readable, but changing the string does not.
     */
    @XmlEnumValue("Mobile") Mobile,
    @XmlEnumValue("MobileFiscal") MobileFiscal,
    @XmlEnumValue("Cards") Cards,
    @XmlEnumValue("UniversalProvider") UniversalProvider,
    @XmlEnumValue("ServiceDemandProvider") ServiceDemandProvider,
    @XmlEnumValue("AdminProvider") AdminProvider,
    @XmlEnumValue("DispenserProvider") DispenserProvider,
    @XmlEnumValue("HyperkassaProvider") HyperkassaProvider,
    @XmlEnumValue("EpaProvider") EpaProvider,
    @XmlEnumValue("NBProvider") NBProvider,
    @XmlEnumValue("CommunalProvider") CommunalProvider,
    @XmlEnumValue("CommunalSimpleProvider") CommunalSimpleProvider,
    @XmlEnumValue("CommunalMeterProvider") CommunalMeterProvider,
    @XmlEnumValue("DalSvyazProvider") DalSvyazProvider,
    @XmlEnumValue("NorilskGKH") NorilskGKH,
    @XmlEnumValue("ProGym") ProGym,
    @XmlEnumValue("Gorod66") Gorod66,
    @XmlEnumValue("SibirtelecomProvider") SibirtelecomProvider,
    @XmlEnumValue("NorilsktelecomProvider") NorilsktelecomProvider,
    @XmlEnumValue("CommunalTula") CommunalTula,
    @XmlEnumValue("ChCopyProvider") ChCopyProvider,
    @XmlEnumValue("MaximProvider") MaximProvider,
    @XmlEnumValue("BilektronProvider") BilektronProvider,
    @XmlEnumValue("InfoProvider") InfoProvider,    
    @XmlEnumValue("ContactProvider") ContactProvider,
    @XmlEnumValue("AdvancedProvider") AdvancedProvider,
    @XmlEnumValue("PaymentStatusProvider") PaymentStatusProvider,
    @XmlEnumValue("AdvPaymentStatusProvider") AdvPaymentStatusProvider,
    @XmlEnumValue("PromoProvider") PromoProvider,
    @XmlEnumValue("EsMobile") EsMobile,
    @XmlEnumValue("SearchService") SearchService,
    @XmlEnumValue("CommunalGIOC") CommunalGIOC,
    @XmlEnumValue("MobileTj") MobileTj,
    @XmlEnumValue("SiteProvider") SiteProvider,
    @XmlEnumValue("CoinHopperProvider") CoinHopperProvider,
    @XmlEnumValue("ExitInputModule") ExitInputModule,
    @XmlEnumValue("CardDispenser") CardDispenser,
    @XmlEnumValue("RunExternal") RunExternal,
    @XmlEnumValue("CardBalance") CardBalance,
    @XmlEnumValue("CardReport") CardReport,
    @XmlEnumValue("CashToNoCard") CashToNoCard,
    @XmlEnumValue("CashToCard") CashToCard,
    @XmlEnumValue("AdvancedProviderHTML") AdvancedProviderHTML,
    /**
     * Shares its simple name with the Keeper class in ru.torteza.cash, so code importing both
     * must qualify one of them.
     */
    @XmlEnumValue("Keeper") Keeper,
    @XmlEnumValue("NtsCoffeeProvider") NtsCoffeeProvider,
    @XmlEnumValue("NtsSnackProvider") NtsSnackProvider,
    @XmlEnumValue("EmptyInputModule") EmptyInputModule,
    @XmlEnumValue("ECardsProvider") ECardsProvider,
    @XmlEnumValue("NtsCoffeeBonusProvider") NtsCoffeeBonusProvider,
    @XmlEnumValue("LastPaymentRepeatProvider") LastPaymentRepeatProvider,
    @XmlEnumValue("CardTransferProvider") CardTransferProvider,
    /**
     * With no fields or methods after the constants, no closing semicolon is needed. Appending new
     * kinds here keeps the ordinals of the existing constants unchanged.
     */
    @XmlEnumValue("DynamicForm") DynamicForm
}
