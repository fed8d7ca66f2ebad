/*
 * Holds a status code plus a bill id and a substatus, with shared constants for codes 0x00 to 0x0B
 * and 0x80 and for substatus values 0 to 4; there are no setters.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

public class MDBStatus {

  public static final MDBStatus ST_Bill_Rejected = new MDBStatus(0x0B);
  public static final MDBStatus ST_Invalid_Escrow_request = new MDBStatus(0x0A);
  public static final MDBStatus ST_Unit_Disabled = new MDBStatus(0x09);
  public static final MDBStatus ST_Cash_Box_out_of_position = new MDBStatus(0x08);
  public static final MDBStatus ST_Bill_Removed = new MDBStatus(0x07);
  public static final MDBStatus ST_Validator_was_reset = new MDBStatus(0x06);
  public static final MDBStatus ST_Validator_Jammed = new MDBStatus(0x05);
  public static final MDBStatus ST_ROM_Checksum_Error = new MDBStatus(0x04);
  public static final MDBStatus ST_Validator_Busy = new MDBStatus(0x03);
  public static final MDBStatus ST_Sensor_Problem = new MDBStatus(0x02);
  public static final MDBStatus ST_Defective_Motor = new MDBStatus(0x01);
  public static final MDBStatus ST_OK = new MDBStatus(0x00);
  public static final MDBStatus ST_BillRouting = new MDBStatus(0x80);

  public static final int SUB_BILL_STACKED = 0x00;
  public static final int SUB_ESCROW_POSITION = 0x01;
  public static final int SUB_BILL_RETURNED = 0x02;
  public static final int SUB_NOT_USED = 0x03;
  public static final int SUB_DISABLED_BILL_REJECTED = 0x04;

  private int statusCode;
  private int idBill;
  private int substatus;

  /**
   * Leaves all three fields 0, so it equals ST_OK.
   */
  public MDBStatus() {
  }

  public MDBStatus(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * The third argument is stored as substatus.
   */
  public MDBStatus(int statusCode, int idBill, int billRouting) {
    this.statusCode = statusCode;
    this.idBill = idBill;
    this.substatus = billRouting;
  }

  public int getIdBill() {
    return idBill;
  }

  public int getSubstatus() {
    return substatus;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Hash and equality use only statusCode, so new MDBStatus(0x0B, 5, 2) equals ST_Bill_Rejected
   * whatever its bill id and substatus.
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 29 * hash + this.statusCode;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MDBStatus other = (MDBStatus) obj;
    if (this.statusCode != other.statusCode) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "MDBStatus{" + "statusCode=" + statusCode + ", idBill=" + idBill + ", substatus=" + substatus + '}';
  }

}
