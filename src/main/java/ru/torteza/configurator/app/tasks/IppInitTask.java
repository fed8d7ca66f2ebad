/*
 * Looks up the installed print services and the default one in execute, wrapping both in a Result.
 * onResult then rebuilds the printers combo box: an undefined entry comes first, followed by one
 * entry per service name, and the default printer's name is passed to the panel. The combo box,
 * disabled by the constructor, is then re-enabled. Last, onResult fills the fonts combo box with
 * the local font family names, also led by an undefined entry.
 */
package ru.torteza.configurator.app.tasks;

import java.awt.GraphicsEnvironment;
import java.util.LinkedList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultComboBoxModel;

import org.apache.log4j.Logger;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.print.IppPrinterPanel;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.Task;

public class IppInitTask extends Task
{
    private IppPrinterPanel panel;
    private Logger log;

    public IppInitTask(IppPrinterPanel panel)
    {
        super(B.get("task.ipp.title"));
        this.panel = panel;
        // The combo box stays disabled until onResult installs the lookup results, and onResult
        // re-enables it even when the result is null.
        panel.getPrintersComboBox().setEnabled(false);
        log = Logger.getLogger("scanner");
    }

    @Override
    public Object execute()
    {
        log.info(B.get("task.ipp.start"));
        // Passing null flavor and attributes means no filtering, so every installed service is
        // listed; the default lookup may give null when no default is set.
        return new Result(PrintServiceLookup.lookupPrintServices(null, null), PrintServiceLookup.lookupDefaultPrintService());
    }

    @Override
    public void onResult(Object object)
    {
        log.info(B.get("task.ipp.finish"));
        if (object != null)
        {
            Result result = (Result) object;
            PrintService[] ps = result.getServices();
            List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
            // The leading entry carries a null value, so picking it means no printer. With an
            // empty service array this is the model's only item.
            model.add(new ComboBoxItem(null, NameExtractor.getComboBoxTitle(NameExtractor.getUndefinedName())));
            for (PrintService p : ps)
            {
                model.add(new ComboBoxItem(p.getName(), NameExtractor.getComboBoxTitle(p.getName())));
            }
            ComboBoxItem[] items = model.toArray(new ComboBoxItem[model.size()]);
            panel.getPrintersComboBox().setModel(new DefaultComboBoxModel<ComboBoxItem>(items));

            // Only the default service's name reaches the panel, and the step is skipped when the
            // default lookup found none.
            if (result.getDefaultService() != null)
            {
                panel.setDefaultPrinter(result.getDefaultService().getName());
            }
        }
        panel.getPrintersComboBox().setEnabled(true);

        // The font list is built outside the null check, so the fonts combo box is filled whether
        // or not a print result arrived.
        List<ComboBoxItem> model = new LinkedList<ComboBoxItem>();
        model.add(new ComboBoxItem(null, NameExtractor.getComboBoxTitle(NameExtractor.getUndefinedName())));

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] names = ge.getAvailableFontFamilyNames();

        if (names != null)
        {
            for (String name : names)
            {
                model.add(new ComboBoxItem(name, NameExtractor.getComboBoxTitle(name)));
            }
        }

        panel.getFontsComboBox().setModel(new DefaultComboBoxModel<ComboBoxItem>(model.toArray(new ComboBoxItem[model.size()])));
    }

    /**
     * Bundles the two lookups so execute can hand both to onResult as one object.
     */
    private class Result
    {
        private PrintService[] services;
        private PrintService defaultService;

        public Result(PrintService[] services, PrintService defaultService)
        {
            this.services = services;
            this.defaultService = defaultService;
        }

        public PrintService getDefaultService()
        {
            return defaultService;
        }

        public PrintService[] getServices()
        {
            return services;
        }
    }
}
