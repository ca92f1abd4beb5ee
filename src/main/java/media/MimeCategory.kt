package media

/**
 * The kind of a file, with the code MediaTypes.getCategoryCode reports for it.
 */
sealed class MimeCategory(val code: Int) {
    class Other : MimeCategory(0)
    class Video : MimeCategory(1)
    class Audio : MimeCategory(2)
    class Image : MimeCategory(3)
    class Document : MimeCategory(4)
    class Spreadsheet : MimeCategory(5)
    class Presentation : MimeCategory(6)
    class Archive : MimeCategory(7)
}
