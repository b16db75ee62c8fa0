/*
 * Holds catalog entries in six section lists and joins them into one list.
 */
package com.lorrotix.app

data class Catalog(
    val services: List<CatalogItem>,
    val tips: List<CatalogItem>,
    val videos: List<CatalogItem>,
    val works: List<CatalogItem>,
    val guides: List<CatalogItem>,
    val products: List<CatalogItem>
) {
    /**
     * Builds a new list on each read, in section order, keeping any duplicates.
     */
    val all: List<CatalogItem> get() = services + tips + videos + works + guides + products
}
