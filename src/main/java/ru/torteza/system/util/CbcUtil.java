/*
 * Rewrites an Operation's money state when a bill-acceptor payment is cancelled, in several
 * variants. Each method throws IllegalArgumentException on a null operation. All but
 * cancelOperationToSave change nothing unless the operation has a Keeper. Most variants set a PIN
 * code and its nominal, build a SumResult whose change is the refunded amount, and attach a new
 * Keeper that carries that amount as payback. cancelOperationToSave instead keeps the paid
 * amounts, sets a commission and adds FLAG_SAFE_SERVICE. Some variants also update the session
 * Pack.
 */
package ru.torteza.system.util;

import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class CbcUtil {

	/**
	 * Отмена операции с купюроприёмником
	 */
	public static void cancelOperation(Operation operation)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        Keeper keeper = operation.getKeeper();
        if(keeper!=null)
        {
        	// A new PIN is always generated here, replacing any existing one; the online variants
        	// below keep an existing PIN.
        	operation.setPinCode(PinCodeGenerator.generate());
        	// The nominal is out plus commission when a sum result exists, otherwise the whole
        	// keeper sum; out 90 with commission 10 gives 100.
        	if (operation.getSumResult()!=null)
                operation.setPinCodeNominal(operation.getSumResult().getOut().add(operation.getSumResult().getCommission()));
        	else
        		operation.setPinCodeNominal(keeper.getSum());
        	// Cash and cashless stay as inserted, the three middle amounts are zero, and the full
        	// keeper sum becomes the change.
        	SumResult sumResult = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0),  new Sum(0), new Sum(0), keeper.getSum(), null);
        	operation.setSumResult(sumResult);
        	
        	Keeper change = new Keeper();
        	change.addPayback(keeper.getSum());
        	operation.setChange(change);
        }

    }
    
    /**
	 * Отмена операции с купюроприёмником
	 */
	public static void cancelOperationToSave(Operation operation)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        SumResult sr = operation.getSumResult();
        // Without an existing sum result the operation is left unchanged.
        if(sr!=null)
        {
        	// Both middle amounts become out plus commission (90 + 10 = 100), while cash, cashless
        	// and change are taken over from the old result.
        	SumResult sumResult = new SumResult(sr.getCash(), sr.getCashLess(), sr.getOut().add(sr.getCommission()),  sr.getOut().add(sr.getCommission()), new Sum(0), sr.getChange(), null);
        	operation.setSumResult(sumResult);
        	operation.setCommission(new Commission(1));
        	// The flag is OR-ed in, so flags already set stay set.
        	operation.setFlags(operation.getFlags() | Operation.FLAG_SAFE_SERVICE);
        }

    }
    
    
    /**
     *  Отмена ОФЭ с купюроприёмником и PIN-кодом
     */
    public static void cancelOnlineOperationWithPIN(Operation operation, Pack pack)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        Keeper keeper = operation.getKeeper();
        if(keeper!=null)
        {
        	// An existing PIN is kept and only a missing one is generated.
        	if (operation.getPinCode()==null)
        		operation.setPinCode(PinCodeGenerator.generate());
        	operation.setPinCodeNominal(keeper.getSum());
        	// The cash-back card pairs the PIN with the full keeper sum.
        	pack.setCbc(new CashBackCard(operation.getPinCode(), keeper.getSum()));
        	SumResult sumResult = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(),
        			new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), null);
        	operation.setSumResult(sumResult);
        	Keeper change = new Keeper();
        	change.addPayback(keeper.getSum());
        	operation.setChange(change);
        	
        	// The pack's change is reset to zero because the refund is now held by the operation's
        	// change keeper.
        	if(pack!=null && pack.getSumResult()!=null) { 
        		pack.getSumResult().setChange(new Sum(0));
        	}
        
        }
    }

     /**
     *  Отмена ОФЭ с купюроприёмником и PIN-кодом после перезагрузки
     */
    public static void cancelOnlineOperationWithPINAfterReboot(Operation operation, Pack pack)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        Keeper keeper = operation.getKeeper();
        if(keeper!=null)
        {
        	if (operation.getPinCode()==null)
        		operation.setPinCode(PinCodeGenerator.generate());
        	// After a reboot the amounts come from the pack's sum result, not the keeper; nominal,
        	// change and payback all equal out plus commission, and cash and cashless are zero.
        	SumResult sr = pack.getSumResult();
        	operation.setPinCodeNominal(sr.getOut().add(sr.getCommission()));
        	SumResult sumResult = new SumResult(new Sum(0), new Sum(0),
        			new Sum(0), new Sum(0), new Sum(0), sr.getOut().add(sr.getCommission()), null);
        	operation.setSumResult(sumResult);
        	Keeper change = new Keeper();
        	change.addPayback(sr.getOut().add(sr.getCommission()));
        	operation.setChange(change);
        }
    }
    
    /**
	 * Отмена ОФЭ с купюроприёмником после перезагрузки
	 */
	public static void cancelOnlineOperationAfterReboot(Operation operation)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        Keeper keeper = operation.getKeeper();
        if(keeper!=null)
        {
        	if (operation.getPinCode()==null)
        		operation.setPinCode(PinCodeGenerator.generate());
        	
        	// The existing sum result is kept and must be non-null here; only out, without
        	// commission, becomes the nominal and the payback.
        	operation.setPinCodeNominal(operation.getSumResult().getOut());
        	Keeper change = new Keeper();
        	change.addPayback(operation.getSumResult().getOut());
        	operation.setChange(change);
        }

    }
    
    /**
	 * Отмена операции с купюроприёмником без PIN-кода
	 */
	public static void cancelOperationArabicWithoutPIN(Operation operation, Environment env)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        Keeper keeper = operation.getKeeper();
        if(keeper!=null)
        {
        	// No PIN is set in this variant; the whole keeper sum is refunded as change.
        	SumResult sumResult = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0),  new Sum(0), new Sum(0), keeper.getSum(), null);
        	operation.setSumResult(sumResult);
        	
        	Keeper change = new Keeper();
        	change.addPayback(keeper.getSum());
        	operation.setChange(change);

            // The session pack gets zero cash and the keeper sum in the second slot, shares the
            // same change keeper, and is marked cancelled.
            Session.getInstance().getPack().setSumResult(new SumResult(new Sum(0), keeper.getSum(), new Sum(0),  new Sum(0), new Sum(0), keeper.getSum(), null));
        	Session.getInstance().getPack().setChange(change);

            Session.getInstance().getPack().setCancel(true);
        }

    }
    
    /**
	 * Отмена операции с купюроприёмником и PIN-кодом
	 */
	public static void cancelOperationArabic(Operation operation)
    {
        if (operation == null)
        	throw new IllegalArgumentException("Operation не может быть null");
        
        Keeper keeper = operation.getKeeper();
        if(keeper!=null)
        {
        	operation.setPinCode(PinCodeGenerator.generate());
        	// The nominal is set only when a sum result exists; otherwise the previous nominal is
        	// kept and used below.
        	if (operation.getSumResult()!=null)
                operation.setPinCodeNominal(operation.getSumResult().getOut().add(operation.getSumResult().getCommission()));
        	SumResult sumResult = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0),  new Sum(0), new Sum(0), keeper.getSum(), null);
        	operation.setSumResult(sumResult);
        	
        	Keeper change = new Keeper();
        	// Payback is keeper sum .sub(nominal), so only the excess comes back as change; 150
        	// inserted with nominal 100 gives 50.
        	change.addPayback(keeper.getSum().sub(operation.getPinCodeNominal()));
        	operation.setChange(change);
        }

    }    
}
