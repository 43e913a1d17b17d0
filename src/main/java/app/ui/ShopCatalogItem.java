/*
 * An immutable record for one shop entry. ShopActivity reads these records to build its cards.
 */
package app.ui;

/** 상점 카탈로그 항목 - 분류 0 아바타, 1 테마, 2 이펙트, 3 장식. */
public final class ShopCatalogItem {
    /**
     * The key that is stored in the owned set and compared with the equipped item.
     */
    public final String id;
    public final int category;
    public final int labelRes;
    public final int price;
    public final int imageRes;
    /**
     * In the shop list, a theme item (category 1) shows gradientStart as its colour swatch.
     */
    public final int gradientStart;
    public final int gradientEnd;

    public ShopCatalogItem(String id, int category, int labelRes, int price, int imageRes,
            int gradientStart, int gradientEnd) {
        this.id = id;
        this.category = category;
        this.labelRes = labelRes;
        this.price = price;
        this.imageRes = imageRes;
        this.gradientStart = gradientStart;
        this.gradientEnd = gradientEnd;
    }
}
