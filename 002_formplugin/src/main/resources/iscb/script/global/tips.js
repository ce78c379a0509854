[
    {label: "JSON.stringify(value)", type: "function", detail: "把对象转换为JSON字符串"},
    {label: "JSON.parse(text)", type: "function", detail: "把JSON字符串转换为对象"},
    {label: "parseInt(text)", type: "function", detail: "把字符串转换为整数"},
    {label: "Math.round(x)", type: "function", detail: "四舍五入为整数"},
    {label: "text.substring(start, end)", type: "function", detail: "截取字符串"},
    {label: "list.length", type: "property", detail: "数组的长度"}
]
