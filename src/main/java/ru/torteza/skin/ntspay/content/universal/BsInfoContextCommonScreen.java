/*
 * Info screen with a single centered label filling the content, showing the description's info
 * text; descriptions of other types get an empty label. The protected constructor lets subclasses
 * choose the background and reuse or move infoLabel.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.skin.ntspay.BsImageStore;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Информационный экран ("info", "info-context"): заголовок и текст описания.
 */
public class BsInfoContextCommonScreen extends BsBaseCommonScreen {
    protected JLabel infoLabel;

    public BsInfoContextCommonScreen() {
        this(BsImageStore.getInstance().getBackGround("bg"));
    }

    protected BsInfoContextCommonScreen(Image background) {
        super(background);
        content.setLayout(new TableLayout(new double[]{-1}, new double[]{-1}));
        infoLabel = BsButtonFactory.createTextLabel();
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        content.add(infoLabel, "0,0");
    }

    @Override
    protected void fill() {
        String info = sd instanceof InfoScreenDescription ? ((InfoScreenDescription) sd).getInfo() : null;
        // The html wrapper with a centered paragraph lets the JLabel wrap long text and center
        // each line. The info text is inserted as is, so any markup inside it takes effect.
        infoLabel.setText(info == null ? "" : "<html><p align='center'>" + info + "</p></html>");
    }
}
