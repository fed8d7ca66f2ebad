package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import ru.torteza.hdw.UpdateFailureException;

/**
 * Splits an Intel HEX firmware file into UpdateBlocks of a fixed size, grouped by upper address.
 */
class UpdateParser {

    private UpdateParser() {
    }

    /**
     * Разбирает файл прошивки на блоки заданного размера
     * @param source файл прошивки
     * @param blocksize размер блока
     * @return список блоков для записи
     * @throws UpdateFailureException
     */
    public static List<UpdateBlock> parse(File source, int blocksize) throws UpdateFailureException {
        // Insertion order is kept, so blocks are emitted in the order each upper address first
        // appears.
        LinkedHashMap<Integer, List<String>> adressBlocks = new LinkedHashMap<Integer, List<String>>();
        boolean endFlag = false; //*** флаг «прочитал всё содержимое»
        int currenthAdr = 0; //*** текущий старший адрес
        LinkedList<String> strings = new LinkedList<String>();//*** строки данных для текущего адреса
        LinkedList<UpdateBlock> result = new LinkedList<UpdateBlock>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(source));
            String line;
            while ((line = br.readLine()) != null) {//*** cчитываем строку
                String current = line.replace(" ", "");//*** убираем все пробелы
                // An extended linear address record. Characters 9 to 12 hold the new upper 16
                // bits. Pending lines are filed under the previous address first.
                if (current.matches("^:02000004[0-9a-fA-F]{6}")) {//***проверяем строку на команду смены старшего адреса
                    if (!strings.isEmpty()) {
                        if (adressBlocks.containsKey(currenthAdr)) {
                            adressBlocks.get(currenthAdr).addAll(strings);//*** добавляем к данным по старому адресу
                        } else {
                            adressBlocks.put(currenthAdr, strings);//*** иначе записываем в хэш
                        }
                        // A fresh list is needed because the previous one is now stored in the
                        // map.
                        strings = new LinkedList<String>();
                    }
                    currenthAdr = Integer.parseInt(current.substring(9, 13), 16);//*** парсим адрес
                } else if (current.matches("^:10.*")) {
                    //*** нагребаем строки пока не сменится адрес
                    strings.add(current);
                } else if (current.matches("^:00000001FF")) {//*** достигаем конца, устанавливаем флаг и добавляем последние данные в хэш
                    endFlag = true;
                    if (adressBlocks.containsKey(currenthAdr)) {
                        adressBlocks.get(currenthAdr).addAll(strings);//*** добавляем к данным по старому адресу
                    } else {
                        adressBlocks.put(currenthAdr, strings);
                    }
                }
            }
            // Without the end-of-file record the file is rejected, even if data lines were read.
            if (!endFlag) {
                throw new UpdateFailureException("Ending of code not founded");
            } else {
                for (Map.Entry<Integer, List<String>> b : adressBlocks.entrySet()) {
                    // Each block takes blocksize / 16 lines, and the count is rounded up. For example
                    // 40 lines at 256 give 3 blocks, the last of them 8 lines and 8 lines of 0xFF.
                    for (int i = 0; i < (16 * b.getValue().size() + blocksize - 1) / blocksize; i++) {
                        UpdateBlock curb = new UpdateBlock();
                        curb.setLen(blocksize);
                        curb.sethAdr(b.getKey());
                        // The block address is the 16-bit offset of its first record, taken from
                        // characters 3 to 6.
                        curb.setlAdr(Integer.parseInt(b.getValue().get(i * (blocksize / 16)).substring(3, 7), 16));
                        for (int j = 0; j < blocksize / 16; j++) {
                            // Characters 9 to 40 are the 16 data bytes. The checksum that follows
                            // is left out. Past the last line the block is filled with 0xFF, the
                            // value of erased flash.
                            int k = i * (blocksize / 16) + j;
                            curb.addData(k < b.getValue().size() ? b.getValue().get(k).substring(9, 41) : "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
                        }
                        result.add(curb);
                    }
                }
                return result;
            }
        } catch (IOException ex) {
            throw new UpdateFailureException(ex);
        } finally {
            IOUtils.closeQuietly(br);
        }
    }
}
