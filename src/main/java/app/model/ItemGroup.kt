package app.model

/**
 * Группа элементов и построенный по ней документ.
 */
class ItemGroup(groupName: String, members: List<Any>) {
    val groupName: String
    val members: List<Any>
    val document: Document

    init {
        this@ItemGroup.groupName = groupName
        this@ItemGroup.members = members
        document = DocumentFactory.create(groupName, members)
    }
}
