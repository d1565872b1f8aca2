/*
 * Stand-in for the webix library: only the members that the report data calls
 * (webix.i18n.fullDateFormat, webix.i18n.setLocale, webix.Date.strToDate).
 */
var webix = {
    i18n: {
        fullDateFormat: "",
        setLocale: function () {}
    },
    Date: {
        // Returns a parser for date strings in the given format, e.g. "%Y-%n-%d %H:%i:%s":
        // the numbers are read in the order year, month, day, hours, minutes, seconds.
        strToDate: function (format) {
            return function (text) {
                var p = String(text).match(/\d+/g) || [];
                return new Date(+p[0] || 0, (+p[1] || 1) - 1, +p[2] || 1, +p[3] || 0, +p[4] || 0, +p[5] || 0);
            };
        }
    }
};
