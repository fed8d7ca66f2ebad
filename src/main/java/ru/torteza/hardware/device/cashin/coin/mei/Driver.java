/*
 * Runs a coin acceptor with payout tubes over a serial port, acting both as a validator and as a
 * hopper. One worker loop in run() opens and sets up the device through getCoinInfo, resends the
 * channel inhibit mask whenever the enable flag changes, carries out a payout queued by payout(),
 * reads one event for coin credits and, while disabled, polls diagnostics. billTable (channel to
 * coin) and billTableMap (basic nominal to channel) are built at setup and shared by crediting and
 * dispensing. Any exception closes the port, settles a pending payout and makes the loop set the
 * device up again.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.MoneyUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.algorithm.Denomination;
import ru.torteza.hardware.device.hopper.algorithm.GreedyAlgorithmCalculator;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator implements IHopper {

  private SerialPort port;
  private MeiMDBApi api;
  private DeviceInfo info;
  private Map<Integer, CashUnit> billTable;  // номер канала -> монета
  /**
   * Reverse of billTable, used to turn calculated payout denominations into channels; if two
   * channels share a nominal, the higher channel wins because it is put last.
   */
  private Map<Integer, Integer> billTableMap;
  private CashFactory cf;
  /**
   * Written by payout() on a caller thread and consumed by the worker loop; non-null means a
   * payout is pending or running.
   */
  private volatile PayoutOperation payoutOperation;
  private final GreedyAlgorithmCalculator pc;
  /**
   * Coins counted as dispensed in the current payout, kept in a field so the error path in run()
   * can report a partial result.
   */
  private Keeper payoutKeeper;
  private long lastDiagnostic;

  public Driver(SerialPort port, String currency) {
    super("coin");
    this.port = port;
    this.info = new DeviceInfo(DeviceType.MeiCF7000);
    this.info.setPort(port.getName());
    this.api = new MeiMDBApi(port, log);
    billTable = new HashMap<>();
    billTableMap = new HashMap<>();
    cf = CashFactory.getInstance(currency);
    pc = new GreedyAlgorithmCalculator(20);
  }

  @Override
  public DeviceInfo getInfo() {
    return info;
  }

  @Override
  public void run() {
    log.info("Start thread");
    log.info("Device type: " + DeviceType.MeiCF7000);
    log.info("Serial params: " + port.getParams());
    boolean inited = false;
    // Null forces the first pass, and the first pass after an error, to send the channel mask
    // whatever the enable value is.
    Boolean lastEnable = null;
    while ( ! Thread.currentThread().isInterrupted() ) {
      try {
        if ( !inited ) {
          getCoinInfo();
          inited = true;
          notifyStatus(ValidatorStatus.Init);
        }
        if (lastEnable == null || lastEnable != enable) {
          lastEnable = enable;
          if (enable) {
            log.info("Enable coin acceptor, modify inhibit status");
            processChannels();
            log.info("Success");
          } else {
            log.info("Disable coin acceptor");
            processChannels();
            log.info("Process channels done");
          }
        }
        // A payout runs to completion inside processPayout, so event reading and diagnostics wait
        // until every coin has been attempted.
        processPayout();
        processPoll(api.readEvent());
        processDiagnostic();
        ThreadUtil.sleep(100);
      } catch (Exception ex) {
        log.info("I/O error", ex);
        // Clearing both flags makes the next pass reopen the port, rebuild the coin table and
        // resend the channel mask.
        inited = false;
        lastEnable = null;
        api.close();

        PayoutOperation po = payoutOperation;
        if (po != null) {
          // An interrupted payout is still reported, as a result if at least one coin was counted
          // and otherwise as an error, then cleared so new payouts are accepted.
          if (payoutKeeper != null && !payoutKeeper.getSum().isEmpty()) {
            payoutOperation.getListener().onResult(payoutKeeper);
          } else {
            payoutOperation.getListener().onError();
          }
          payoutOperation = null;
          payoutKeeper = null;
        }

        ThreadUtil.sleep(1000);
        notifyStatus(ValidatorStatus.ConnectionError);
      }
    }
    log.info("Disable coin acceptor");
    try {
      // With enable forced false, processChannels sends an all-zero mask; an IOException here is
      // only logged.
      enable = false;
      processChannels();
    } catch (IOException ex) {
      log.error("Error on set disable", ex);
    }
    log.info("Stop thread");
  }

  /**
   * Opens the port, resets the device, inhibits every channel, copies identification into info and
   * rebuilds both tables; the tables are filled only when setup returns exactly 24 bytes,
   * otherwise they stay empty and all channels stay inhibited.
   */
  private void getCoinInfo() throws IOException {
    try {
      log.info("Try to open port " + port.getName());
      api.open();
      log.info("Disable channels");
      log.info("Reset result: " + new String(api.reset()));
      ThreadUtil.sleep(300);
      byte[] mask = new byte[] {0,0,0,0};
      log.info("Disable all nominals result: " + new String(api.billType(mask)));
      ThreadUtil.sleep(300);
      MDBInfo meiInfo = api.info();
      info.setPort(port.getName());
      if ( meiInfo != null ) {
        info.setVendor(meiInfo.getCompany());
        info.setModel(meiInfo.getModel());
        info.setSerial(meiInfo.getSerial());
        info.setFirmware(meiInfo.getSoftware());
      }
      log.info("Get coin description:");
      billTable.clear();
      billTableMap.clear();
      ThreadUtil.sleep(300);
      byte[] res = api.setup();
      if ( res.length == 24 ) {
        for ( int i = 0; i < 16; i++) {
          // Byte 3 scales each of the 16 channel values at bytes 7 to 22: with res[3] = 5 and
          // res[10] = 2, channel 3 gets the coin for Sum(10).
          Sum s = new Sum((res[3] * res[i + 7]));
          billTable.put(i, cf.getCoinUnitByNominal(s));
          billTableMap.put(s.getBasicSum(), i);
        }
      }
      log.info("Coin table: " + billTable);
    } catch (IOException ex) {
      log.error("I/O error", ex);
      throw ex;
    }
  }

  /**
   * Sets bit i for each channel whose coin storage permits, only while enabled, and sends the mask
   * high byte first plus two zero bytes: channels 0 and 9 give 0x0201 and {0x02, 0x01, 0, 0}.
   */
  private void processChannels() throws IOException {
    log.info("Modify channels");
    int res = 0;
    for ( Integer i : billTable.keySet()) {
      CashUnit cu = billTable.get(i);
      if ( enable && canStack(cu) ) {
        res |= 1 << i;
        log.info("Enable channel: " + i);
      } else {
        log.info("Disable channel: " + i);
      }
    }
    log.info("Result mask: " + res);
    api.billType(new byte[] { (byte)((res >> 8) & 0xFF), (byte)(res & 0xFF), 0, 0});
    log.info("Result mask done");
  }
  
  /**
   * False without storage or without a coin on the channel, so such channels stay inhibited.
   */
  boolean canStack(CashUnit cu) {
    if ( cashStorage != null && cu != null) {
      return cashStorage.cashPermit(cu);
    }
    return false;
  }

  /**
   * Only the second byte is read: bit 0x40 marks a credit and the low four bits give the channel,
   * so 0x43 credits channel 3; channels without a coin are ignored.
   */
  private void processPoll(byte[] poll) {
    if ( poll == null || poll.length < 2 ) {
      return;
    }
    log.debug("Pull<<" + ByteUtils.toString(poll));
    if ( (poll[1] & 0x40 ) != 0 ) {
      log.debug("Coin " + (poll[1] & 0xF));
      CashUnit cu = billTable.get(poll[1] & 0xF);
      if (cu != null) {
        log.info("Get coin: " + cu);
        notifyCash(cu);
        cashStorage.addCash(cu);
      }
    }
  }

  /**
   * Reads tube levels, retrying once after a second if the reply is under 19 bytes and failing the
   * payout otherwise, takes byte i + 2 as the count for channel i, lets the greedy calculator pick
   * coins and dispenses them one at a time; the result may be less than requested.
   */
  private void processPayout() throws IOException {
    if( payoutOperation == null ) {
      return;
    }
    Map<Denomination, Integer> presence = new HashMap<>();
    byte[] st = api.status();
    log.info("Tube status: " + ByteUtils.toString(st));
    if ( st.length < 19 ) {
      ThreadUtil.sleep(1000);
      st = api.status();
      log.info("Tube status: " + ByteUtils.toString(st));
      if ( st.length < 19 ) {
        log.error("Incorrect tube status");
        payoutOperation.getListener().onError();
        payoutOperation = null;
        return;
      }
    }
    for ( int i = 0; i < 16; i++) {
      CashUnit cu = billTable.get(i);
      if ( cu != null ) {
        presence.put(new Denomination(Denomination.TYPE_COIN, cu.getNominal().getBasicSum()), st[i + 2] & 0xFF);
      }
    }
    log.info("Presence: " + presence);
    Map<Denomination, Integer> po = pc.calculate(presence, payoutOperation.getSumPayout());
    log.info("Payout set: " + po);
    payoutKeeper = new Keeper();
    for ( Map.Entry<Denomination, Integer> e : po.entrySet()) {
      Integer idx = billTableMap.get(e.getKey().getNominal());
      if ( idx != null ) {
        for ( int i = 0 ; i < e.getValue(); i++) {
          ThreadUtil.sleep(300);
          // Command byte is 0x10 with the channel in the low nibble, so channel 3 gives 0x13.
          api.dispense((byte)(0x10 | idx));
          ThreadUtil.sleep(300);
          byte[] res = api.readEvent();
          // A coin is counted only when the next event begins with 8, 2; the listener then gets
          // the running basic total.
          if ( res != null && res.length > 1 && res[0] == 8 && res[1] == 2 ) {
            payoutKeeper.addCash(billTable.get(idx));
            payoutOperation.getListener().onProcess(payoutKeeper.getSum().getBasicSum());
          }
        }
      } else {
        log.error("Unknown idx for " + e.getKey());
      }
    }
    log.info("Dispensed " + payoutKeeper);
    payoutOperation.getListener().onResult(payoutKeeper);
    payoutKeeper = null;
    payoutOperation = null;
  }

  @Override
  public void clear(DispenseListener listener, int destination, Keeper keeper) throws HopperException, IOException {
    log.info("Ручное опустошение");
  }

  @Override
  public void add(MoneyUnit mu, int count) throws HopperException, IOException {
  }

  @Override
  public Keeper getKeeper() {
    return null;
  }

  /**
   * Only queues the operation for the worker thread; a null operation or listener is ignored, and
   * a second request while one is pending gets onError on its own listener.
   */
  @Override
  public void payout(PayoutOperation po) throws HopperException, IOException {
    if ( po == null || po.getListener() == null ) {
      return;
    }
    if ( payoutOperation != null ) {
      log.error("Other payout operation in process");
      po.getListener().onError();
      return;
    }
    payoutOperation = po;
  }

  @Override
  public void flowDownCoins(Keeper target, DispenseListener listener) throws HopperException, IOException {
  }

  @Override
  public boolean isFlowDownSupported() {
    return false;
  }

  /**
   * At most every two seconds while disabled; a three-byte reply starting 0x15, 0x02 reports
   * StackOut, any other three-byte reply reports Ok, other lengths change nothing.
   */
  private void processDiagnostic() throws IOException {
    if ( ! enable &&  System.currentTimeMillis() - lastDiagnostic > 2000 ) {
      lastDiagnostic = System.currentTimeMillis();
      byte[] res = api.diagnostic();
      if ( res != null && res.length == 3 ) {
        if (res[0] == 0x15 && res[1] == 2) {
          notifyStatus(ValidatorStatus.StackOut);
        } else {
          notifyStatus(ValidatorStatus.Ok);
        }      
      }
    }
  
  }
  
  
}
