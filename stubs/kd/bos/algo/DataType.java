// Stand-in for the platform's data-set column types.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, BooleanType, TimestampType, AnyType
}
