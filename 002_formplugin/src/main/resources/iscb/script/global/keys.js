(function () {
    var keys = {};
    ["var", "function", "return", "if", "else", "for", "while", "do", "break", "continue", "switch", "case", "default",
        "new", "this", "null", "undefined", "true", "false", "typeof", "instanceof", "in", "try", "catch", "finally", "throw"
    ].forEach(function (k) {
        keys[k] = {type: "keyword", style: "keyword"};
    });
    return keys;
})()
