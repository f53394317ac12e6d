/*
 * Execution types keyed by character code, so New is 48, Trade 70 and OrderStatus 73. FIXField
 * looks them up from raw field values.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

public enum ExecutionType implements EnumMapper.KeyEnum<Integer> {
  New('0'),
  Canceled('4'),
  Replaced('5'),
  Stopped('7'),
  Rejected('8'),
  Suspended('9'),
  Expired('C'),
  Trade('F'),
  OrderStatus('I');

  public final Integer key;

  ExecutionType(int key) {
    this.key = key;
  }

  @Override
  public Integer getKey() {
    return key;
  }

}
