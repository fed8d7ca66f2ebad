package ru.torteza.skin.ntspay.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import ru.torteza.cash.Sum;

/**
 * Тикер таймера экранов (раз в секунду): пока есть сдача (остаток на балансе), показывает в метке,
 * сколько секунд он ещё будет доступен.
 */
public class TimeoutTickerListener implements ActionListener {
    private static final TimeoutTickerListener instance = new TimeoutTickerListener();

    private JLabel lbl;
    private String beforeText;
    private Sum changeSum;
    private long deadline;

    public static TimeoutTickerListener getInstance() {
        return instance;
    }

    public void setLbl(JLabel lbl) {
        this.lbl = lbl;
    }

    public void setBeforeText(String beforeText) {
        this.beforeText = beforeText;
    }

    public void setChangeSum(Sum changeSum) {
        this.changeSum = changeSum;
    }

    /**
     * Таймаут в секундах от текущего момента.
     */
    public void setTimeout(int timeout) {
        this.deadline = System.currentTimeMillis() + timeout * 1000L;
    }

    /**
     * Остаток считается от срока, а не по числу тиков: таймеров у экранов несколько, и все они
     * зовут этот же слушатель.
     */
    public void actionPerformed(ActionEvent e) {
        long left = (deadline - System.currentTimeMillis()) / 1000;
        if (lbl == null || changeSum == null || changeSum.isEmpty() || left < 0) {
            return;
        }
        lbl.setText(beforeText + " " + left);
    }
}
