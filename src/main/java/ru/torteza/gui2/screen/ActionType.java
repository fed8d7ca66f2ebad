package ru.torteza.gui2.screen;

/**
 * В зависимости от полученного action происходит навигация по экрана.
 *
 */
public class ActionType {
        
    /**
     * переход к следующему экрану
     */
    public static final String NEXT = "Next";
    /**
     * переход к предыдущему экрану, обычно соответствует возврату на экран
     * ввода.
     */
    public static final String PREV = "Prev";
    /**
     * Переход к экрану выхода из программы.
     */
    public static final String EXIT = "Exit";
    /**
     * переход к следуюему экрану, аналогично next.
     */
    public static final String SKIP = "Skip";
    /**
     * переход по ссылке
     */
    public static final String REDIRECT = "Redirect";
    /**
     * переход к предыдущему экрану, можно его открыть, или нет - зависит от соответствующей настройки.
     */
    public static final String BEFORE = "Before";
    /**
     * Расширенное описание, показывает ScreenDescription из data по ключу
     */
    public static final String DESC = "Desc";
    /**
     * пропустить значение в поле
     */
    public static final String EDIT = "Edit";
    /**
     * Эта кнопка предназначена для работы с ЕОРС
     */
    public static final String CBC = "Cbc";
    /**
     * Предоставление списка комиссий
     */
    public static final String COMMISSION = "Commission";
    /**
     * Поиск поставщика по частичному вводу ИНН и наименования поставщика
     */
    public static final String SEARCH = "Search";
    /**
     * Выдать оффер
     */
    public static final String OFFER = "Offer";
    /**
     * Информация по услуге
     */
    public static final String INFO = "Info";
    /**
     * Печать PIN конверта для услуги
     */
    public static final String PINRESTORE = "PinRestore";
    /**
     * Частичная оплата во время соединения с сервисом 
     */
    public static final String PAYPART = "PayPart";    
    
    /**
     * Every check ignores case, so "next" and "NEXT" both match. A null action gives false,
     * because the call is made on the constant. SKIP, REDIRECT, BEFORE and DESC have no check
     * method here. Compare them with equalsIgnoreCase in the same way.
     */
    public static boolean isNext(String action){
        return NEXT.equalsIgnoreCase(action);
    }    
    public static boolean isExit(String action){
        return EXIT.equalsIgnoreCase(action);
    }    
    public static boolean isPrev(String action){
        return PREV.equalsIgnoreCase(action);
    }    
    public static boolean isCbc(String action){
        return CBC.equalsIgnoreCase(action);
    }    
    public static boolean isEdit(String action){
        return EDIT.equalsIgnoreCase(action);
    }
    public static boolean isCommission(String action){
        return COMMISSION.equalsIgnoreCase(action);
    }
    public static boolean isSearch(String action){
        return SEARCH.equalsIgnoreCase(action);
    }
    public static boolean isOffer(String action){
        return OFFER.equalsIgnoreCase(action);
    }
    public static boolean isInfo(String action){
        return INFO.equalsIgnoreCase(action);
    }   
    public static boolean isPinRestore(String action){
        return PINRESTORE.equalsIgnoreCase(action);
    }
    public static boolean isPayPart(String action){
        return PAYPART.equalsIgnoreCase(action);
    }

}
