/*
 * Builds the coffee fullness and drink-choice screen descriptions from XML forms in
 * resources/utility. It looks up ingredient and box names from a properties set loaded on first
 * use, and sends service and bonus drink operations to the server. The screen methods require
 * forms with exactly one screen and fill only its first selector field; any other structure is
 * returned untouched. The two drink methods build the same kind of Operation with fixed sums and
 * differ in the config key, the user fields and the promo field.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Payment;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.Operation;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.PathUtils;

public class CoffeeHelper {

    /**
     * Loaded on the first call to getIngredientName or getBoxName. Both are synchronized on the
     * class, so the load happens once.
     */
    private static Properties ingredientsNames;
    private static Logger log = Logger.getLogger( "pay" );

    /**
     * Throws ParseException unless the form has exactly one screen.
     */
    static ScreenDescription getFullnessScreenDescription( Map<Integer, Double> fullness, Locale locale ) throws ParseException {
        Form f = FormHelper.parseCustom( new File( PathUtils.getAppHome() + "/resources/utility/coffee-fullness.xml" ), locale );
        if( f.getScreenSequence().getScreens().size() != 1 ) {
            throw new ParseException( "Wrong number of screens" );
        }
        ScreenDescription sd = f.getScreenSequence().getScreens().get( 0 );
        if( ( sd.getSequence().getFields().isEmpty() )
            || ( !( sd.getSequence().getFields().get( 0 ) instanceof SelectorField ) ) ) {
            // unexpected structure: the description is returned unchanged
        } else {
            // Only the first field is filled. A null item list leaves it as parsed.
            SelectorField sf = ( (SelectorField) sd.getSequence().getFields().get( 0 ) );
            if( sf.getItems() != null ) {
                for( SelectorItem si : sf.getItems() ) {
                    // An item whose value or image is not an integer keeps its title and data, and
                    // the loop moves on to the next item.
                    try {
                        // Item values are 1-based and map keys 0-based. Value "3" with
                        // fullness.get(2) = 450.0 and image "1000" formats the title with 0.45. A
                        // missing key counts as 0. Division is in double, so an image of "0" gives
                        // an infinite or NaN ratio instead of an exception.
                        Double fln = fullness.get( Integer.parseInt( si.getValue() ) - 1 );
                        int range = Integer.parseInt( si.getImage() );
                        if (fln == null) {
                            fln = 0D;
                        }
                        si.setTitle( MessageFormat
                                .format( si.getTitle(), fln / range ) );
                        List<InputElement> dt = new LinkedList<>();
                        // The raw level and range are kept in the item data next to the formatted
                        // title.
                        dt.add( new InputElement( "curr-fullness", null, String.valueOf( fln ) ) );
                        dt.add( new InputElement( "curr-range", null, String.valueOf( range ) ) );
                        si.setData( new Data( dt ) );
                    } catch( Exception e ) {
                        
                    }
                }
            }
        }
        return sd;
    }

    /**
     * Replaces the first selector field's store with one item per drink, taking the title from the
     * drink name and the value from its id, in the order of drinks.values(). Throws ParseException
     * unless the form has exactly one screen.
     */
    static ScreenDescription getCoffeeMakeScreenDescription( Map<String, Drink> drinks, Locale locale ) throws ParseException {
        Form f = FormHelper.parseCustom( new File( PathUtils.getAppHome() + "/resources/utility/coffee-make-drink.xml" ), locale );
        if( f.getScreenSequence().getScreens().size() != 1 ) {
            throw new ParseException( "Wrong number of screens" );
        }
        ScreenDescription sd = f.getScreenSequence().getScreens().get( 0 );
        if( ( sd.getSequence().getFields().isEmpty() )
            || ( !( sd.getSequence().getFields().get( 0 ) instanceof SelectorField ) ) ) {
            // unexpected structure: the description is returned unchanged
        } else {
            SelectorField sf = ( (SelectorField) sd.getSequence().getFields().get( 0 ) );
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for( Drink d : drinks.values() ) {
                SelectorItem si = new SelectorItem( d.getNameDrink() + "", d.getId() + "" );
                Map<String, Object> data = new HashMap<String, Object>();
                // The Drink object itself travels with the item under this key, for whatever
                // handles the selection.
                data.put( "#coffee.drink", d );
                si.setCustomData( data );
                si.setData( new Data() );
                items.add( si );
            }
            sf.setStore( new StaticStore( items ) );
        }
        return sd;
    }

    /**
     * Looks up "ing." plus the id and splits it on "|". "a|b" gives ["a","b"], while "a|b|c", a
     * value without "|" and a missing key all give null.
     */
    public static synchronized String[] getIngredientName( int id ) {
        if( ingredientsNames == null ) {
            ingredientsNames = CoffeeMachineUtil.getIngredients();
        }
        String name = ingredientsNames.getProperty( "ing." + id );
        if( name != null ) {
            String[] split = name.split( "\\|" );
            if( split.length != 2 ) {
                return null;
            }
            return split;
        }
        return null;
    }

    /**
     * Returns the raw "box." plus id property, or null when it is absent.
     */
    public static synchronized String getBoxName( int id ) {
        if( ingredientsNames == null ) {
            ingredientsNames = CoffeeMachineUtil.getIngredients();
        }
        return ingredientsNames.getProperty( "box." + id );
    }

    /**
     * Does nothing but log when Coffee.serviceDrink.sid is unset. Otherwise it builds an Operation
     * for that service and sends it through the server connector. The result is logged, and a
     * ConnectorException is logged, not thrown.
     */
    static void onServiceDrink( ApplicationContext context, String userName, String userLogin, String drink, int sugar ) {
        Integer sid = AppDefaults.getInstance().getIntegerValue( "Coffee.serviceDrink.sid" );
        if( sid != null ) {
            Dealer d = null;
            Point p = null;
            PaymentSystem ps = null;
            try {
                // If a lookup fails, the error is logged and the remaining references stay null in
                // the operation.
                d = ReferenceManager.getInstance().getDealer();
                p = ReferenceManager.getInstance().getPoint();
                ps = ReferenceManager.getInstance().getPaymentSystem();
            } catch( Exception e ) {
                log.error( "Error on getting references for service drink", e );
            }

            Operation operation = new Operation();
            operation.setFeHash( PaymentHelper.getFeHash() );
            operation.setService( new Service( sid ) );
            operation.setCommission( new Commission( 1 ) );
            // The sequence value is reduced below 32000, so 65005 becomes 1005. The check number
            // is a random value from 0 to 31999.
            operation.setIdOperation( SequenceManager.getValueQuietly( "service-coffee-id" ) % 32000 );
            operation.setCheckNumber( new Random().nextInt( 32000 ) ); //todo проверить
            operation.setDate( new Date() );
            operation.setDealer( d );
            operation.setPoint( p );
            operation.setPaymentSystem( ps );
            operation.setServiceType( new ServiceType() );
            operation.setPaymentTool( 0 );
            operation.setCashlessData( new CashlessData() );
            operation.setPaybackType( 0 );
            // Fixed sums of 200 go into the second and third result slots and the keeper payback,
            // and every other slot is empty.
            operation.setSumResult( new SumResult( new Sum(), new Sum( 200 ), new Sum( 200 ), new Sum(), new Sum(), new Sum(), null ) );

            operation.setLocale( Locale.getDefault() );
            Keeper keeper = new Keeper();
            keeper.addPayback( new Sum( 200 ) );
            operation.setKeeper( keeper );

            // Each field is stored under one key in form, views, titles and input elements, with
            // the same text as value and view: drink as id1, login as id2, then user and sugar.
            operation.getForm().put( "id1", drink );
            operation.getViews().put( "id1", drink );
            operation.getTitles().put( "id1", "Drink" );
            operation.getInputElements().put( "id1", new InputElement( "id1", "Drink", drink, drink, 0 ) );

            operation.getForm().put( "id2", userLogin );
            operation.getViews().put( "id2", userLogin );
            operation.getTitles().put( "id2", "Login" );
            operation.getInputElements().put( "id2", new InputElement( "id2", "Login", userLogin, userLogin, 0 ) );

            operation.getForm().put( "user", userName );
            operation.getViews().put( "user", userName );
            operation.getTitles().put( "user", "User" );
            operation.getInputElements().put( "user", new InputElement( "user", "User", userName, userName, 0 ) );

            operation.getForm().put( "sugar", sugar + "" );
            operation.getViews().put( "sugar", sugar + "" );
            operation.getTitles().put( "sugar", "Sugar" );
            operation.getInputElements().put( "sugar", new InputElement( "sugar", "Sugar", sugar + "", sugar + "", 0 ) );

            operation.setChange( new Keeper() );

            try {
                log.info( "Result of service drink process: " + context.getServerConnector().process( operation ) );
            } catch( ConnectorException ex ) {
                log.error( "Error on service drink process", ex );
            }
        } else {
            log.info( "Coffee.serviceDrink.sid not set" );
        }
    }

    /**
     * Same operation as onServiceDrink but keyed by Coffee.bonus.sid. id2 comes from the payment's
     * id1 element, and a promoid field is added. The log lines reuse the service drink text.
     */
    static void onBonusDrink( ApplicationContext context, Payment pm, String drink, int sugar, int promoId ) {
        Integer sid = AppDefaults.getInstance().getIntegerValue( "Coffee.bonus.sid" );
        if( sid != null ) {
            Dealer d = null;
            Point p = null;
            PaymentSystem ps = null;
            try {
                d = ReferenceManager.getInstance().getDealer();
                p = ReferenceManager.getInstance().getPoint();
                ps = ReferenceManager.getInstance().getPaymentSystem();
            } catch( Exception e ) {
                log.error( "Error on getting references for bonus drink", e );
            }

            Operation operation = new Operation();
            operation.setFeHash( PaymentHelper.getFeHash() );
            operation.setService( new Service( sid ) );
            operation.setCommission( new Commission( 1 ) );
            operation.setIdOperation( SequenceManager.getValueQuietly( "service-coffee-id" ) % 32000 );
            operation.setCheckNumber( new Random().nextInt( 32000 ) ); //todo проверить
            operation.setDate( new Date() );
            operation.setDealer( d );
            operation.setPoint( p );
            operation.setPaymentSystem( ps );
            operation.setServiceType( new ServiceType() );
            operation.setPaymentTool( 0 );
            operation.setCashlessData( new CashlessData() );
            operation.setPaybackType( 0 );
            operation.setSumResult( new SumResult( new Sum(), new Sum( 200 ), new Sum( 200 ), new Sum(), new Sum(), new Sum(), null ) );

            operation.setLocale( Locale.getDefault() );
            Keeper keeper = new Keeper();
            keeper.addPayback( new Sum( 200 ) );
            operation.setKeeper( keeper );

            operation.getForm().put( "id1", drink );
            operation.getViews().put( "id1", drink );
            operation.getTitles().put( "id1", "Drink" );
            operation.getInputElements().put( "id1", new InputElement( "id1", "Drink", drink, drink, 0 ) );

            // pm must be non-null. A stored object that is not an InputElement throws
            // ClassCastException to the caller. A missing id1 just leaves out the id2 field.
            InputElement id1 = (InputElement) pm.getData().get( "id1" );

            if( id1 != null ) {
                operation.getForm().put( "id2", id1.getValue() );
                operation.getViews().put( "id2", id1.getValueTitle() );
                operation.getTitles().put( "id2", id1.getKeyTitle() );
                operation.getInputElements().put( "id2", new InputElement( "id2", id1.getKeyTitle(), id1.getValue(), id1.getValueTitle(), 0 ) );
            }

            operation.getForm().put( "sugar", sugar + "" );
            operation.getViews().put( "sugar", sugar + "" );
            operation.getTitles().put( "sugar", "Sugar" );
            operation.getInputElements().put( "sugar", new InputElement( "sugar", "Sugar", sugar + "", sugar + "", 0 ) );

            // The promo id is sent as text in the same four maps as the other fields.
            operation.getForm().put( "promoid", promoId + "" );
            operation.getViews().put( "promoid", promoId + "" );
            operation.getTitles().put( "promoid", "Promo Id" );
            operation.getInputElements().put( "promoid", new InputElement( "promoid", "Promo Id", promoId + "", promoId + "", 0 ) );

            operation.setChange( new Keeper() );

            try {
                log.info( "Result of service drink process: " + context.getServerConnector().process( operation ) );
            } catch( ConnectorException ex ) {
                log.error( "Error on service drink process", ex );
            }
        } else {
            log.info( "Coffee.bonus.sid not set" );
        }
    }
}
