/*
 * Loads the material list from the view model's api, with no filters.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.fetchMaterials(): List<MaterialItem> = api.materials()
