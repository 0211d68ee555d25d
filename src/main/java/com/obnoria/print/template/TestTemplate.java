/*
 * Renders a three-line test page in English, Russian and Ukrainian, each line filling the {$name}
 * tag with the given device id.
 */
package com.obnoria.print.template;

import com.x5.template.Chunk;
import com.x5.template.Theme;

public class TestTemplate {

    public String getTestPage(String deviceId) {
        Theme tmpl = new Theme();
        Chunk ch = tmpl.makeChunk();
        ch.append("This is test page from {$name}. 12345678901234567890\n");
        ch.append("Это тестовые данные {$name}. АаБбВвГгДдЕеЁёЖжЗзИиЙйКкЛлМмНнОоПпРрСсТтУуФфХхЦцЧчШшЩщЪъЫыЬьЭэЮюЯя\n");
        ch.append("Це тестові дані {$name}. АаБбВвГгҐґДдЕеЄєЖжЗзИиІіЇїЙйКкЛлМмНнОоПпРрСсТтУуФфХхЦцЧчШшЩщЬьЮюЯя\n");
        // Tag values are resolved when toString renders the chunk, so setting the name after the
        // appends still fills all three lines.
        ch.set("name", deviceId);
        return ch.toString();
    }

}
