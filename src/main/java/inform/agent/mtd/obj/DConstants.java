/*
 * Holds the parallel arrays that map stored enum values of form metadata to names, and some of
 * them to display titles. Where a _VALUES array exists, the stored code is looked up in it and its
 * index picks the name; otherwise the code is the index itself. Names, titles and values go
 * together index for index, so an entry added to one array needs its partner in the others at the
 * same position, or lookups shift or run out of bounds.
 */
package inform.agent.mtd.obj;

/**
 * Named values of the enum and bit-set properties of form metadata. The stored value is the index
 * in a names array, or the entry of the values array beside it; the names are what text and
 * scripts show.
 */
public interface DConstants {

    /**
     * The codes are sparse: a stored 11 sits at index 8, so it prints as "grid" with the ninth
     * title, and a code missing from this array has no name here.
     */
    int[] FORM_CONTROL_VALUES = {1, 2, 3, 4, 7, 8, 9, 10, 11, 12, 13, 15, 17, 20, 26};
    String[] FORM_CONTROL_NAMES = {"label", "edit", "button", "checkBox", "panel", "image", "pageControl",
        "tabSheet", "grid", "navigator", "frame", "splitter", "metaTree", "tree", "tabs"};
    /**
     * Display titles, one per control code above; all three arrays hold 15 entries and must stay
     * the same length.
     */
    String[] FORM_CONTROL_TITLES = {"Надпись", "Поле ввода", "Кнопка", "Флажок", "Панель", "Изображение",
        "Набор закладок", "Закладка", "Таблица", "Навигатор", "Фрейм", "Разделитель", "Дерево метаданных",
        "Дерево", "Вкладки"};

    /** type codes and dsl names of the non-visual components */
    int[] COMPONENT_VALUES = {1, 3, 5, 6, 7, 9, 10, 201, 301, 405, 601, 602, 603};
    /**
     * Matches COMPONENT_VALUES index for index, 13 entries each: code 201 is at index 7,
     * "reportLauncher".
     */
    String[] COMPONENT_NAMES = {"formLauncher", "rowSelector", "popupMenu", "paramsInput", "security",
        "serverTask", "spellCheck", "reportLauncher", "scriptLauncher", "replicaLauncher", "nodeLauncher",
        "messageExchange", "externalApp"};

    String[] FORM_ALIGN_NAMES = {"none", "top", "bottom", "left", "right", "client"};
    String[] FORM_ANCHOR_NAMES = {"left", "top", "right", "bottom"};
    String[] BEVEL_CUT_NAMES = {"none", "lowered", "raised", "space"};
    String[] BEVEL_KIND_NAMES = {"none", "tile", "soft", "flat"};
    String[] FORM_BUTTON_GLYPH_LAYOUT_NAMES = {"left", "right", "top", "bottom"};
    String[] FORM_BUTTON_GLYPH_LAYOUT_TITLES = {"Слева", "Справа", "Сверху", "Снизу"};
    String[] FORM_CONTROL_ALIGNMENT = {"left", "right", "center"};
    /**
     * Here the codes equal the indexes, 0 "none" to 5 "boolean", unlike DATA_TYPE_VALUES below,
     * which starts at 1.
     */
    int[] FORM_CONTROL_DATA_TYPES_NUM = {0, 1, 2, 3, 4, 5};
    String[] FORM_CONTROL_DATA_TYPES = {"none", "integer", "float", "string", "dateTime", "boolean"};
    String[] DATE_TIME_FUNCTION_NAMES = {"none", "currentDate", "currentTime", "currentDateTime"};
    String[] IMAGE_SIZE_NAMES = {"small", "medium", "large"};

    /**
     * GRID_INDICATOR_TYPES, GRID_NEXT_CELL_KIND and GRID_UI_ACTIONS hold the same entries as their
     * TREE_ counterparts below but are separate arrays, so a change to one does not reach the
     * other.
     */
    String[] GRID_INDICATOR_TYPES = {"none", "arrow", "rowNumber", "checkBox"};
    String[] GRID_NEXT_CELL_KIND = {"right", "down", "none"};
    String[] GRID_UI_ACTIONS = {"insert", "delete", "edit", "sort", "filter", "print", "export", "columns"};
    String[] GRID_DATA_FILTER_PARAMS_KIND = {"none", "all", "visible"};
    String[] POPUP_MENU_LAYOUT = {"standard", "userFirst", "userLast", "userOnly"};
    String[] GRID_BORDERS = {"left", "top", "right", "bottom"};
    String[] GRID_POPUP_MENU_ITEMS = {"insert", "delete", "refresh", "find", "filter", "print", "export", "columns"};
    String[] SORT_DIRECTION_NAMES = {"ascending", "descending"};

    String[] TREE_SHOW_LINES = {"none", "lines", "rootLines"};
    String[] TREE_NEXT_CELL_KIND = {"right", "down", "none"};
    String[] TREE_INDICATOR_TYPES = {"none", "arrow", "rowNumber", "checkBox"};
    String[] TREE_POPUP_MENU_ITEMS = {"standard", "none", "expandAll", "collapseAll"};
    String[] TREE_UI_ACTIONS = {"insert", "delete", "edit", "sort", "filter", "print", "export", "columns"};
    String[] BORDER_STYLE = {"none", "single"};
    String[] TREE_SUMMARY_FUNCTION = {"none", "sum", "count", "min", "max", "average"};
    String[] TEXT_JUSTIFY = {"left", "right", "center"};
    String[] TITLE_KIND = {"text", "image", "textAndImage"};
    /**
     * Same three words as LAYOUT_RANGING_NAMES in another order: index 0 is "fixed" here and
     * "auto" there, so values of the two properties are not interchangeable.
     */
    String[] COLUMN_RANGING_KIND = {"fixed", "auto", "proportional"};
    String[] MINIMIZATION_TYPE = {"none", "minimize", "hide"};

    /**
     * Each _TITLES array pairs with the _NAMES array before it: tab style 2 is "flatButtons" with
     * the third title.
     */
    String[] FORM_PAGE_CONTROL_TAB_STYLES_NAMES = {"tabs", "buttons", "flatButtons"};
    String[] FORM_PAGE_CONTROL_TAB_STYLES_TITLES = {"Закладки", "Кнопки", "Плоские кнопки"};
    String[] FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES = {"top", "bottom", "left", "right"};
    String[] FORM_PAGE_CONTROL_TAB_POSITIONS_TITLES = {"Сверху", "Снизу", "Слева", "Справа"};

    String[] SHEET_FORMAT_DECIMAL_POINTS_NAMES = {"dot", "comma"};
    String[] SHEET_FORMAT_DECIMAL_POINTS_TITLES = {"Точка", "Запятая"};
    String[] SHEET_FORMAT_INTERVAL_STORE_FORMATS_NAMES = {"days", "hours", "minutes", "seconds"};
    String[] SHEET_FORMAT_INTERVAL_STORE_FORMATS_TITLES = {"Дни", "Часы", "Минуты", "Секунды"};
    String[] SHEET_FORMAT_STRING_CASE_NAMES = {"nominative", "genitive", "prepositional"};
    String[] SHEET_FORMAT_STRING_CASE_TITLES = {"Именительный", "Родительный", "Предложный"};
    String[] SHEET_FORMAT_SPELL_FORMATS_NAMES = {"textNumber", "textNumberFull", "textNumberShort", "numberFull",
        "numberShort"};
    String[] SHEET_FORMAT_SPELL_FORMATS_TITLES = {"Да/Нет", "Сто двадцать три рубля тридцать пять копеек",
        "Сто двадцать три р. 35 коп.", "123 рубля 35 копеек", "123 р. 35 коп."};

    String[] EXPRESSION_KIND_TYPES_NAMES = {"field", "constant", "parameter", "function", "operation"};
    String[] EXPRESSION_KIND_TYPES_TITLES = {"Поле", "Константа", "Параметр", "Функция", "Операция"};
    String[] EXPRESSION_OPERATION_TYPES_NAMES = {"none", "equal", "notEqual", "less", "greater", "like"};
    String[] EXPRESSION_OPERATION_TYPES_TITLES = {"Нет", "Равно", "Не равно", "Меньше", "Больше", "Похоже"};
    String[] EXPRESSION_OPERATION_RANGES_NAMES = {"all", "any"};
    String[] EXPRESSION_OPERATION_RANGES_TITLES = {"Все", "Любой"};
    String[] EXPRESSION_SYMBOL_KINDS_NAMES = {"and", "or", "not"};
    String[] EXPRESSION_SYMBOL_KINDS_TITLES = {"И", "Или", "Не"};

    /**
     * Bind kinds run from 0 to 2, so a stored 1 means "filter".
     */
    String[] DM_BIND_KIND_NAMES = {"value", "filter", "parameter"};
    String[] DM_DATA_LINK_NAMES = {"current", "selected", "all"};
    /**
     * Indexed by the kind that DDatasourceSynchronizer reads from record 47: 0 refresh, 1 locate,
     * 2 filter.
     */
    String[] DATASOURCE_SYNC_KINDS = {"refresh", "locate", "filter"};
    /** by node type, 1 to 7 */
    String[] DATAMODEL_NODE_TYPE_NAMES = {"", "datamodel", "datasource", "group", "directoryDatasource",
        "buildupDatasource", "searchDatasource", "queryDatasource"};
    String[] PARAM_APPLYING_TO_DATASOURCE_NAMES = {"none", "filter", "parameters"};

    /**
     * Integer is 1 here as in FORM_CONTROL_DATA_TYPES_NUM, but with no "none" entry every name
     * sits one below its code: code 3 is at index 2 and reads "string".
     */
    int[] DATA_TYPE_VALUES = {1, 2, 3, 4, 5};
    String[] DATA_TYPE_NAMES = {"integer", "float", "string", "dateTime", "boolean"};
    String[] FONT_STYLE_NAMES = {"bold", "italic", "underline", "strikeOut"};
    String[] LAYOUT_RANGING_NAMES = {"auto", "fixed", "proportional"};
    /**
     * LAYOUT_ALIGN and the server task and message exchange arrays below have no codes array, so
     * the stored value is the index: a server task mode of 1 is "async".
     */
    String[] LAYOUT_ALIGN = {"start", "center", "end", "stretch"};
    String[] SERVER_TASK_MODE = {"sync", "async"};
    String[] SERVER_TASK_CLOSE_MODE = {"close", "leaveOpened"};
    String[] MESSAGE_EXCHANGE_SCOPE = {"user", "all"};
    String[] MESSAGE_EXCHANGE_APPLYING_KIND = {"notify", "refresh"};
}
