package app.sync;

/** ConcurrencyHelper의 스레드 노드 형식. */
public final class ThreadNode {}
