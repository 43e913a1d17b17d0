package app.sync;

/** ConcurrencyHelper의 트랜잭션 형식. */
public final class Transaction {}
