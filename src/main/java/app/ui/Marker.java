package app.ui;

/** 마커 인터페이스. */
public interface Marker { void onTileClicked(GameStats tile); }
