/*
 * Drives a system print service as a receipt printer. Operations, custom data and cash collections
 * are rendered into text pages by RenderManager, and each non-blank page becomes its own Java
 * print job, with a 5 s pause before each later page. The service is looked up lazily by name with
 * a fallback to the default printer, and its printable width in millimetres sets the paper width.
 * An optional attribute listener updates status and queueSize from service events; both are
 * volatile because the listener may run on another thread than printing.
 */
package ru.torteza.hardware.device.print.ipp;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public class IppPrinter implements Printer {

  /**
   * Exact print service name to look for; null or empty goes straight to the default printer.
   */
  private final String name;
  private final Logger log;
  private final DeviceInfo info;
  private final IppPrintable printable;
  private final boolean addListener;
  private final IppPrinterOptions options;
  /**
   * Printable width in millimetres, set only when getService finds a service.
   */
  private int width;
  /**
   * Cached once found and never cleared, so later lookups are skipped.
   */
  private PrintService service;
  /**
   * The listener replaces this object with a new one, while getService changes the current one in
   * place.
   */
  private volatile PrinterStatus status;
  private boolean open;
  /**
   * Last queued-job count seen by the listener; without a listener it stays 0 and the queue limit
   * never applies.
   */
  private volatile int queueSize;

  /**
   * A null printable falls back to DefaultIppPrintable. The service is not looked up here; init or
   * the first print does that.
   */
  public IppPrinter(String name, boolean addListener, IppPrinterOptions options, IppPrintable printable) {
    this.name = name;
    this.addListener = addListener;
    this.options = options;
    if (printable == null)
      this.printable = new DefaultIppPrintable();
    else this.printable = printable;
    info = new DeviceInfo(DeviceType.IppPrinter);
    status = new PrinterStatus();

    log = Logger.getLogger("print");
    // Keeps print log entries from also reaching the appenders of parent loggers.
    log.setAdditivity(false);
    log.info("Генератор чека: " + printable);
  }

  /**
   * Renders the operation and prints each non-blank page as a separate job; every failure,
   * including rendering, is logged and swallowed.
   */
  @Override
  public void print(Operation operation, RenderData renderData) {
    log.info("Получена операция: " + operation);
    try {
      String[] res = RenderManager.renderingOperation(DeviceType.IppPrinter, operation, renderData);
      log.info("Полученный текст: " + Arrays.asList(res));
      if (res != null && res.length > 0) {
        boolean first = true;
        for (String str : res) {
          if (str != null && !str.trim().isEmpty()) {
            if (!first) {
              ThreadUtil.sleep(5000);
            }
            print(str);
          }
          // first is cleared after the first element even if it was blank, so every later
          // non-blank page waits first. For pages {"", "A", "B"}, the code pauses before both A
          // and B.
          if (first)
            first = false;
        }
      }
    } catch (Throwable ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public void print(CustomData customData, RenderData renderData) throws IOException {
    String[] res = RenderManager.renderingCustomData(DeviceType.IppPrinter, customData, renderData);
    try {
      log.info("Полученный текст: "+ Arrays.asList(res));
      if (res != null && res.length > 0) {
        boolean first = true;
        for (String str : res) {
          if (str != null && !str.trim().isEmpty()) {
            if (!first) {
              ThreadUtil.sleep(5000);
            }
            print(str);
          }
          if (first)
            first = false;
        }
      }
    } catch (Throwable ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public void print(MoneyCollection moneyCollection, RenderData renderData) {
    log.info("Получена инкассация: " + moneyCollection);
    try {
      String[] res = RenderManager.renderingMoneyCollection(DeviceType.IppPrinter, moneyCollection, renderData);
      log.info("Полученный текст: "+ Arrays.asList(res));
      if (res != null && res.length > 0) {
        boolean first = true;
        for (String str : res) {
          if (str != null && !str.trim().isEmpty()) {
            if (!first) {
              ThreadUtil.sleep(5000);
            }
            print(str);
          }
          if (first)
            first = false;
        }
      }
    } catch (Throwable ex) {
      log.error(ex, ex);
    }
  }

  @Override
  public PrinterStatus getStatus() {
     return status;
  }

  /**
   * Random value in 0..32766 rather than a sequence, so numbers may repeat.
   */
  @Override
  public short nextCheckNumber() {
    Random rnd = new Random();
    return (short) rnd.nextInt(Short.MAX_VALUE);
  }

  /**
   * Sends one text page as a print job. When the listener has reported two or more queued jobs,
   * the page is dropped with only a log entry.
   */
  private void print(String text) {
    if (queueSize >= 2) {
      log.info("Слишком много накопленных чеков в очереди. Не посылаю на печать");
      return;
    }
    try {
      // Resolves the service if not yet cached, which also sets width.
      getService();
      if (service == null) {
        log.error("Can't get print service");
        return;
      }
      log.info("Начинаю печать");

      PrinterJob pj = PrinterJob.getPrinterJob();
      pj.setJobName("new job");
      pj.setCopies(1);
      log.info("Задание печати создано");
      pj.setPrintService(service);
      log.info("Сервис печати установлен");
      PageFormat pageFormat = pj.defaultPage();
      Paper paper = pageFormat.getPaper();
      // Page height is fixed at 3000 points. A width of 55 gives 55 * 72 / 25.4 ≈ 155.9 points.
      paper.setSize(width * 72.0 / 25.4, 3000);
      // The imageable area starts 1 point in from the top-left corner and spans the paper width
      // minus 1 and the height minus 10.
      paper.setImageableArea(1, 1, paper.getWidth() - 1, paper.getHeight() - 10);
      log.info("Установлен размер печати в 1/72 частях дюйма: w=" + paper.getWidth() + ", h=" + paper.getHeight());
      pageFormat.setPaper(paper);
      log.info("Формат определен");
      // The single printable is re-initialised for every job, so each call overwrites the text of
      // the previous one.
      printable.init(options,width,text);
      pj.setPrintable(printable, pageFormat);
      pj.print();
      log.info("Задание помещено в очередь");
    } catch (Exception ex) {
      log.error(ex, ex);
    }

  }

  @Override
  public void open() {
    open = true;
  }

  @Override
  public void close() {
    open = false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  /**
   * Only resolves the print service; a missing printer shows up in status rather than as an
   * exception.
   */
  @Override
  public void init() throws IOException {
    log.info("Инициализирую принтер");
    getService();
  }


  /**
   * Resolves the service once. A service whose name equals name wins, and with several matches the
   * last one wins; otherwise the default printer is used. On success it records the model, marks
   * the status online, optionally attaches the listener and reads the default printable width. On
   * failure it marks the status offline and in error.
   */
  public void getService() {
    if (service == null) {
      if (name != null && !name.isEmpty()) {
        PrintService[] pss = PrintServiceLookup.lookupPrintServices(null, null);
        log.info("Printer list:");
        for (PrintService ps : pss) {
          log.info(ps.getName());
          if (name.equals(ps.getName())) {
            log.info("found!");
            service = ps;
          }
        }
      }

      if (service == null) {
        log.info("Printer not found, try to get the default printer");
        service = PrintServiceLookup.lookupDefaultPrintService();
      }

      if (service != null) {
        log.info(service);
        info.setModel(service.getName());
        status.setOnline(true);
        if (addListener) {
          log.info("Подключен наблюдатель статуса");
          // Добавляем слушатель состояния принтера
          service.addPrintServiceAttributeListener(new IppServiceAttributeListener());
        } else {
          log.info("Наблюдатель статуса не требуется");
        }
        MediaPrintableArea printableArea = (MediaPrintableArea) service.getDefaultAttributeValue(MediaPrintableArea.class);
        if (printableArea != null) {
          // The width is truncated to whole millimetres, so 72.9 mm becomes 72.
          width = (int) printableArea.getWidth(MediaPrintableArea.MM);
          log.info("Получена ширина печати: " + width);
        } else {
          // 55 mm is used when the service reports no printable area.
          width = 55;
          log.info("Установлена ширина печати: " + width);
        }
        PrinterResolution resolution = (PrinterResolution) service.getDefaultAttributeValue(PrinterResolution.class);
        System.out.println("res=" + resolution);

      } else {
        // Nothing is cached on failure, so the next call retries the whole lookup.
        log.info("printer not found");
        status.setOnline(false);
        status.setError(true);
      }
    }
  }

  @Override
  public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
    // Group operations take the same path as a single operation.
    print(operation, renderData);
  }

  @Override
  public PrinterType getType() {
    return PrinterType.IppPrinter;
  }

  /**
   * Handles service attribute events. An accepting-jobs change replaces status with a new object,
   * set to error when jobs are not accepted. A queued-job count updates queueSize and replaces
   * status, set to error at two or more jobs and without error below that.
   */
  private class IppServiceAttributeListener implements PrintServiceAttributeListener { // класс наблюдателя статуса принтера
    @Override
    public void attributeUpdate(PrintServiceAttributeEvent psae) {
      log.debug("Изменился статус принтера: " + psae);
      Attribute[] attrs = psae.getAttributes().toArray();
      for (int i = 0; i < attrs.length; i++) {
        log.debug("Именился атрибут: " + attrs[i].getCategory().getCanonicalName());
        if (attrs[i].getCategory().isAssignableFrom(PrinterIsAcceptingJobs.class)) { // анализируем возможность приема заданий печати
          PrinterStatus s = new PrinterStatus();
          PrinterIsAcceptingJobs piaj = (PrinterIsAcceptingJobs) attrs[i];
          if (piaj.equals(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS))
            s.setError(true);
          log.debug("Получен новый статус: " + s);
          status = s;
        } else if (attrs[i].getCategory().isAssignableFrom(QueuedJobCount.class)) {
          QueuedJobCount cnt = (QueuedJobCount) attrs[i];
          if (cnt.getValue() != queueSize) {
            queueSize = cnt.getValue();
            log.info("Количество документов в очереди: " + cnt.getValue());
          }
          // Two is the same limit print(String) uses to drop new pages.
          if (cnt.getValue() >= 2) {
            log.info("Слишком много накопленных чеков - ставлю принтер в ошибку");
            PrinterStatus s = new PrinterStatus();
            s.setError(true);
            status = s;
          } else {
            PrinterStatus s = new PrinterStatus();
            s.setError(false);
            status = s;
          }
        }
      }
    }
  }

  @Override
  public DeviceInfo getInfo() {
    return info;
  }
}
