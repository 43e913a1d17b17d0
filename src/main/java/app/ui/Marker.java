package app.ui;

/** 보드의 타일 탭을 받는 쪽 - BoardView가 onTileClicked로 알린다. */
public interface Marker { void onTileClicked(GameStats tile); }
