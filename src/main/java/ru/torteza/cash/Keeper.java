package ru.torteza.cash;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
	* Класс, предназначенный для хранения и учета двнежных средств.
	*/
public class Keeper implements Serializable{

	/**
	 * Fixed, so previously serialized keepers still deserialize; changing it makes them
	 * unreadable.
	 */
	static final long serialVersionUID = -2239565873386617678L;
	/**Наборы наличных средств приема.*/
	private Map<CashUnit, Integer> cashUnits;
	/**Пакеты платежей.*/
	private List<CashBackCard> cashBackCards;
	/**Сумма средств.*/
	private Sum sum;
	private Date created;
	/**
	 * Starts with no units, no cards and a zero sum; created holds the construction time until
	 * setCreated replaces it.
	 */
	public Keeper(){
		cashUnits = new HashMap<>();
		cashBackCards = new LinkedList<>();
		sum = new Sum();
		created = new Date();
	}
	/**Выдать сдачу.
	* @param payback сумма для выдачи
	*/
	public final synchronized void addPayback(Sum payback){
		// Splits the minor-unit amount into type 2 units of 1000.00, 1.00 and 0.01. For example,
		// 1234.56 is 123456, which gives one 1000.00, 234 of 1.00 and 56 of 0.01. A zero or
		// negative amount adds nothing, because every count must be above 0.
		int m = payback.getBasicSum();
		int k1  = m/100000;
		if(k1>0){
			// A new CashUnit is built on each call, so counts merge under one key only if CashUnit
			// equality matches these instances.
			addCash(new CashUnit(1002, new Sum(1000.0D),2), k1);
			m = m-k1*100000;
		}
		int k2  = m/100;
		if(k2>0){
			addCash(new CashUnit(1001, new Sum(1.0D),2), k2);
			m = m-k2*100;
		}
		if(m>0)
			addCash(new CashUnit(1000, new Sum(0.01),2),m);
	}
	/**Добавить ленегоприемник с одним наборов.
	 @param cu приемник
	*/
	public final synchronized void addCash(CashUnit cu){
		addCash(cu,1);
	}
	/**Добавить ленегоприемник с несколькими наборов.
	 @param cu приемник
	 @param count количество наборов
	*/
	public synchronized void addCash(CashUnit cu, int count){
		// sum grows by nominal times count, rounded to minor units through Sum.mul(int); a unit
		// not yet present starts at count.
		sum = sum.add(cu.getNominal().mul(count));
		if(cashUnits.containsKey(cu)){
			Integer i = cashUnits.get(cu);
			cashUnits.put(cu, i+count);
		} else{
			cashUnits.put(cu, count);
		}
	}
	/**Вытащить ленегоприемник с одним наборов.
	 @param cu приемник
	*/
	public final synchronized void removeCash(CashUnit cu){
		removeCash(cu,1);
	}
	/**Вытащить ленегоприемник с нескокльими наборов.
	 @param cu приемник
	 @param count количество наборов
	*/
	public final synchronized void removeCash(CashUnit cu, int count){
		// An absent unit is stored with a negative count, and both counts and sum can drop below
		// zero.
		sum = sum.sub(cu.getNominal().mul(count));
		if(cashUnits.containsKey(cu)){
			Integer i = cashUnits.get(cu);
			cashUnits.put(cu, i-count);
		} else{
			cashUnits.put(cu, -count);
		}
	}
	/**Добавить безналичный платежный пакет.
	 @param cbc пакет
	*/
	public final synchronized void addCashBackCard(CashBackCard cbc){
		// The card's nominal goes into sum, and cards are kept in insertion order with duplicates
		// allowed.
		sum = sum.add(cbc.getNominal());
		cashBackCards.add(cbc);
	}
	/**Возвращает список карт.
	 @return List<CashBackCard>, недоступный для изменения
	*/
	public final synchronized List<CashBackCard> getCashBackCards(){
		// A read-only view, not a copy, so cards added later show through.
		return Collections.unmodifiableList(cashBackCards);
	}
	/**Возвращает список денегоприемника.
	 @return Map<CashUnit, Integer>unit->count
	*/
	public final synchronized Map<CashUnit, Integer> getCashUnits(){
		// Returns the live map, so edits through it change counts without updating sum.
		return cashUnits;
	}
	/**Возвращает общую сумму хранителя.
	 @return ru.torteza.cash.Sum
	*/
	public final synchronized Sum getSum(){
		return sum;
	}
	/**Возвращает сумму наличных денегоприемников хранителя.
	 @return ru.torteza.cash.Sum
	*/
	public synchronized Sum getCashSum(){
		Sum res = new Sum();
		for(CashUnit cu : cashUnits.keySet()){
			// Type 2 units, including the payback units from addPayback, are excluded here and
			// counted by getCashlessSum.
			if(cu.getType()!=2){
				res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
			}
		}
		return res;
	}
	/**Возвращает сумму безналичных денегоприемников хранителя.
	 @return ru.torteza.cash.Sum
	*/
	public synchronized Sum getCashlessSum(){
		Sum res = new Sum();
		for(CashUnit cu : cashUnits.keySet()){
			if(cu.getType()==2){
				res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
			}
		}
		// Cards are counted here but not in getVirtualSum.
		for(CashBackCard cbc : cashBackCards){
			res = res.add(cbc.getNominal());
		}
		return res;
	}

	/**Возвращает сумму виртальных денегоприемников (для выдачи).
	 @return ru.torteza.cash.Sum
	*/
	public synchronized Sum getVirtualSum(){
		Sum res = new Sum();
		for(CashUnit cu : cashUnits.keySet()){
			if(cu.getType()==2){
				res = res.add(cu.getNominal().mul(cashUnits.get(cu)));
			}
		}
		return res;
	}

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

	@Override
    public String toString() {
        // sum and created are left out of the text.
        return "Keeper["+"CashUnits: "+cashUnits+" CashBackCards"+cashBackCards+"]";
    }
}
