// Report "revenue_expense_pie": the chart slices (chart_dataset: [{value, item, color}]) as bars
// with their shares, then the transactions (table_dataset rows, table_columns {field: caption}).
(function () {
    var header = document.getElementById("report_header");
    header.textContent = (typeof chart_header !== "undefined") ? chart_header : "";

    var chart = document.getElementById("report_chart");
    var slices = (typeof chart_dataset !== "undefined") ? chart_dataset : [];
    var total = 0;
    for (var i = 0; i < slices.length; i++) total += Math.abs(slices[i].value);
    for (var i = 0; i < slices.length; i++) {
        var share = total > 0 ? Math.abs(slices[i].value) / total : 0;
        var row = document.createElement("div");
        row.className = "report_row";
        var item = document.createElement("span");
        item.className = "report_item";
        item.textContent = slices[i].item;
        var bar = document.createElement("span");
        bar.className = "report_bar";
        bar.style.width = Math.round(share * 300) + "px";
        bar.style.background = slices[i].color || "#9e9e9e";
        var value = document.createElement("span");
        value.textContent = slices[i].value + " (" + Math.round(share * 100) + "%)";
        row.appendChild(item);
        row.appendChild(bar);
        row.appendChild(value);
        chart.appendChild(row);
    }

    var columns = (typeof table_columns !== "undefined") ? table_columns : {};
    var rows = (typeof table_dataset !== "undefined") ? table_dataset : [];
    var table = document.createElement("table");
    var head = document.createElement("tr");
    for (var key in columns) {
        var th = document.createElement("th");
        th.textContent = columns[key];
        head.appendChild(th);
    }
    table.appendChild(head);
    for (var r = 0; r < rows.length; r++) {
        var tr = document.createElement("tr");
        for (var key in columns) {
            var td = document.createElement("td");
            var v = rows[r][key];
            td.textContent = (v === undefined || v === null) ? "" : v;
            tr.appendChild(td);
        }
        table.appendChild(tr);
    }
    document.getElementById("report_table").appendChild(table);
})();
