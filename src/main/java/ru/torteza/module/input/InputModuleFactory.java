/*
 * Builds and hands out one input module per provider type, creating it on first request and
 * reusing it afterwards. init must run first to store the ApplicationContext. getModule then
 * checks the cache, falls through a switch that constructs the matching module with that context,
 * and caches any non-null result. All state is static, so every caller shares the same context and
 * the same module instances.
 */
package ru.torteza.module.input;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.module.input.cardbalance.CardBalanceInputModule;
import ru.torteza.module.input.cardbalance.CardReportInputModule;
import ru.torteza.module.input.cashtocard.CardTransferInputModule;
import ru.torteza.module.input.cashtocard.CashToCardInputModule;
import ru.torteza.module.input.cashtonocard.CashToNoCardInputModule;
import ru.torteza.module.input.chcopy.CheckCopyInputModule;
import ru.torteza.module.input.dynamic.DynamicFormInputModule;
import ru.torteza.module.input.ecards.ECardsInputModule;
import ru.torteza.module.input.exit.ExitInputModule;
import ru.torteza.module.input.hopper.CoinHopperInputModule;
import ru.torteza.module.input.mobile.MobileFiscalInputModule;
import ru.torteza.module.input.mobile.MobileInputModule;
import ru.torteza.module.input.ntscoffee.NtsCoffeeBonusInputModule;
import ru.torteza.module.input.ntscoffee.NtsCoffeeInputModule;
import ru.torteza.module.input.ntssnack.NtsSnackInputModule;
import ru.torteza.module.input.paystat.AdvPayStatusInputModule;
import ru.torteza.module.input.paystat.PayStatusInputModule;
import ru.torteza.module.input.promo.PromoInputModule;
import ru.torteza.module.input.repayment.LastPaymentRepeatModule;
import ru.torteza.module.input.runner.RunnerModule;
import ru.torteza.module.input.site.LocalSiteInputModule;
import ru.torteza.module.input.universal.UniversalInputModule;
import ru.torteza.module.search.SearchProviderInputModule;
import ru.torteza.provider.ProviderType;

/**
 * Фабрика для создания классов модулей ввода
 */
public class InputModuleFactory {

    /**
     * Cache keyed by provider type. It holds only modules that were created successfully, so a
     * type that yields null is rebuilt on every request.
     */
    private static final Map<ProviderType, InputModule> modules = new EnumMap<>(ProviderType.class);
    /**
     * Set by init and passed to every constructor below. Calling init again affects only modules
     * created afterwards, because cached modules are not rebuilt.
     */
    private static ApplicationContext context;

    public static void init(ApplicationContext context) {
        InputModuleFactory.context = context;
    }

    /**
     * Returns the shared module for the type, or null when none can be created.
     */
    public static InputModule getModule(ProviderType type) {
        // This check comes first, so even a null type throws until init has been called.
        if (context == null) throw new NullPointerException("Factory not init");
        // A null type yields null and nothing is cached for it.
        if (type == null) return null;
        InputModule im = modules.get(type);
        if (im != null) return im;
        // A type with no case below leaves im null, so the method returns null for it and caches
        // nothing.
        switch (type) {

            case UniversalProvider:
                im = new UniversalInputModule(context);
                break;
            case AdminProvider:
                im = new AdminInputModule(context);
                break;
            case Mobile:
                im = new MobileInputModule(context);
                break;
            case MobileFiscal:
                im = new MobileFiscalInputModule(context);
                break;
            case AdvancedProvider:
                im = new AdvancedInputModule(context);
                break;
            case ChCopyProvider:
                im = new CheckCopyInputModule(context);
                break;
            case PaymentStatusProvider:
                im = new PayStatusInputModule(context);
                break;
            case AdvPaymentStatusProvider:
                im = new AdvPayStatusInputModule(context);
                break;
            case PromoProvider:
                im = new PromoInputModule(context);
                break;
            case SearchService:
                im = new SearchProviderInputModule(context);
                break;
            case SiteProvider:
                im = new LocalSiteInputModule(context);
                break;
            case CoinHopperProvider:
                im = new CoinHopperInputModule(context);
                break;
            case ExitInputModule:
                im = new ExitInputModule(context);
                break;
            case RunExternal:
                im = new RunnerModule(context);
                break;
            case CardBalance:
                im = new CardBalanceInputModule(context);
                break;
            case CardReport:
                im = new CardReportInputModule(context);
                break;
            case CashToCard:
                im = new CashToCardInputModule(context);
                break;
            case CardTransferProvider:
                im = new CardTransferInputModule(context);
                break;
            case CashToNoCard:
                im = new CashToNoCardInputModule(context);
                break;
            case Keeper:
                // Keeper module is optional and loaded reflectively
                try {
                    // getConstructor finds only a public constructor taking exactly one
                    // ApplicationContext. If the class is absent, Class.forName throws and the
                    // catch below handles it.
                    Constructor<?> constructor = Class.forName("ru.torteza.module.input.keeper.KeeperInputModule").getConstructor(ApplicationContext.class);
                    im = (InputModule) constructor.newInstance(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    im = null;
                }
                break;
            case ECardsProvider:
                im = new ECardsInputModule(context);
                break;
            case NtsCoffeeProvider:
                im = new NtsCoffeeInputModule(context);
                break;
            case NtsCoffeeBonusProvider:
                im = new NtsCoffeeBonusInputModule(context);
                break;
            case NtsSnackProvider:
                im = new NtsSnackInputModule(context);
                break;
            // EmptyInputModule lives in this package, so it needs no import.
            case EmptyInputModule:
                im = new EmptyInputModule(context);
                break;
            case LastPaymentRepeatProvider:
                im = new LastPaymentRepeatModule(context);
                break;
            case DynamicForm:
                im = new DynamicFormInputModule(context);
                break;
        }
        // For example, a first call for Mobile builds a MobileInputModule and stores it here. A
        // second call for Mobile returns that same instance from the cache check above, without
        // constructing anything.
        if (im != null) modules.put(type, im);
        return im;
    }
}
