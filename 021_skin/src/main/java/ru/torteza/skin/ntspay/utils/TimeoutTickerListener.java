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
    private int timeout;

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

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void actionPerformed(ActionEvent e) {
        if (lbl == null || changeSum == null || changeSum.isEmpty() || timeout <= 0) {
            return;
        }
        timeout--;
        lbl.setText(beforeText + " " + timeout);
    }
}
