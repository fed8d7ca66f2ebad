package ru.torteza.cash;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Сумма платежа
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Sum", namespace = "http://soft-logic.ru")
public class Sum implements Comparable<Sum>, Serializable{

    /**
     * Fixed, so previously serialized sums still deserialize; changing it makes them unreadable.
     */
    static final long serialVersionUID = -8630614555296427348L;
    /**
     * Валюта платежа
     */
    @XmlAttribute(name = "c")
    private String currency;
    /**
     * Сумма в копейках
     */
    @XmlAttribute(name = "s")
    private int sum;

    /**
     * Zero amount and null currency.
     */
    public Sum(){
    }
    /**Конструктор из целого числа
	*/
    public Sum(int sum){
        // Takes minor units, so Sum(150) is 1.50, while Sum(150.0) is 150.00.
        this.sum = sum;
    }

    /**Конструктор из числа с плавающей точкой
	*/
    public Sum(double sum){
        double koef = 100;
		// Rounds to the nearest minor unit, so 10.00 becomes 1000; amounts above 21474836.47 do
		// not fit the int field.
		this.sum = (int) Math.round(koef * sum);
    }
    /**Конструктор копирования
	*/
    public Sum(Sum sum){
        // Copies only the amount; currency is not carried over.
        this(sum.sum);
    }
    /**Получение суммы платежа в "целых" единицах валюты, например копейках
	*/
    public final int getBasicSum(){
        return sum;
    }
    /**Получение валюты платежа
	* @see Currency
	*/
    public final Currency getCurrency(){
        // Throws if currency is null or not an ISO 4217 code; no constructor here sets it, only
        // XML attribute c.
        return Currency.getInstance(currency);
    }

    /**Получение суммы платежа в действительных единицах.
	*/
    public final double getSum(){
        double koef = 0.01;
        // 1234 becomes 12.34 as a double, which may carry binary rounding.
        return sum * koef;
    }

    /**Возвращает строковое представление платежа.
	*/
    @Override
    public String toString(){
        // The output depends on the default locale, not the currency field: Ukrainian gets a "
        // грн." suffix, country NP gets " NRs", and everything else uses the locale's currency
        // format.
        if("uk".equals(Locale.getDefault().getLanguage())){
            return NumberFormat.getNumberInstance().format(getSum())+" грн.";
        }
        if("NP".equals(Locale.getDefault().getCountry())){
            return NumberFormat.getNumberInstance().format(getSum())+" NRs";
        }
        return NumberFormat.getCurrencyInstance().format(getSum());
    }

    /**Сложение суммы платежей в одной валюте.
	*/
    public Sum add(Sum addSum){
        if(addSum==null){
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        // The result has no currency and the operands' currencies are not compared; int overflow
        // wraps without error.
        return new Sum(sum+addSum.getBasicSum());
    }
    
    /**Вычитание суммы платежей в одной валюте.
	*/
    public Sum sub(Sum subSum){
        if(subSum==null){
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(sum-subSum.getBasicSum());
    }
   
    /**Умножение суммы платежей в одной валюте.
	*/
    public Sum mul(Sum mulSum){
        if(mulSum==null){
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        // Multiplies real amounts: 2.00 × 3.00 = 6.00, stored as 600.
        return new Sum(getSum()*mulSum.getSum());
    }

    /**Умножение суммы платежа на целое число.
	*/
    public Sum mul(int multiplier){
        // Goes through double and Sum(double): 0.50 × 3 = 1.50, stored as 150.
        return new Sum(getSum()*multiplier);
    }
    /**Умножение суммы платежа на число с плавающей точкой.
	*/
    public Sum mul(double multiplier){
        // Scales minor units and rounds: 1000 × 1.5 gives 1500, i.e. 15.00.
        return new Sum((int)Math.round(getBasicSum()*multiplier));
    }
    /**Деление суммы платежа на число.
	*/
    public Sum div(double divider){
        // 1000 / 3 = 333.33, rounded to 333, i.e. 3.33.
        return new Sum((int)Math.round(getBasicSum()/divider));
    }

    /**Остаток от деления суммы платежа на сумма.
	*/
    public Sum divRest(Sum divSum){
        if(divSum==null){
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        // Takes the remainder of the real amounts, then rounds: 5.50 % 2.00 = 1.50, stored as 150.
        return new Sum(getSum()%divSum.getSum());
    }

    /**Получение суммы платежа в целых единицах соответствующей текущей.
	*/
    public Sum intSum(){
        // Truncates toward zero: 12.99 gives 12.00 and -1.50 gives -1.00.
        int intSum = (int) getSum();
        return new Sum(((double)intSum));
    }
    /**Сумма платежа равна нулю.
	*/
    public boolean isEmpty(){
        return sum==0;
    }
    /**Сравнение сумм платежей.
	*/
    @Override
    public int compareTo(Sum other){
        // Compares amounts only and ignores currency, unlike equals; returns -1, 0 or 1.
        return (int)Math.signum(sum-other.sum);
    }

    @Override
    public boolean equals(Object obj){
        if(obj==null){
            return false;
        }
        // Exact class check, so a subclass instance never equals a Sum.
        if(getClass()!=obj.getClass()){
            return false;
        }
        final Sum other = (Sum) obj;
        if((currency==null)?(other.currency!=null):!currency.equals(other.currency)){
            return false;
        }
        if(this.sum!=other.sum){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode(){
        // Uses the same two fields as equals, so equal sums hash alike.
        int hash = 5;
        hash = 47*hash+(this.currency!=null?this.currency.hashCode():0);
        hash = 47*hash+this.sum;
        return hash;
    }
}
